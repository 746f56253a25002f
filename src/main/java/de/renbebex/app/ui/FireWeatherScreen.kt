/*
 * Builds the fire weather page from two states: the DWD fire index series and the local station
 * reading. The page frame comes from StationPage. It receives the fire state's error and cache
 * flags, plus a list-building lambda that stays null while no fire data exists.
 * fireWeatherAssessment, fireWeatherScale and fireWeatherPalette turn each day's level into text
 * and colours by indexing FIRE_LEVELS with the level minus one, so only levels 1 to 5 get a name
 * and colour.
 */
package de.renbebex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil3.compose.SubcomposeAsyncImage
import de.renbebex.app.data.DwdFireIndexSeries
import de.renbebex.app.data.WeatherReading

/**
 * isRefreshing ORs both states, so the header's refresh icon stays disabled until both loads
 * finish. Weather errors never reach errorMessage; they appear instead as a banner inside the
 * content.
 */
@Composable
fun FireWeatherScreen(
    uiState: FireWeatherUiState,
    weatherState: WeatherUiState,
    onRefresh: () -> Unit,
    onBack: () -> Unit
) {
    StationPage(
        title = "Feuerwetter",
        subtitle = "DWD-Feuerindizes · Station Linnich-Gevenich",
        isRefreshing = uiState.isRefreshing || weatherState.isRefreshing,
        errorMessage = uiState.errorMessage,
        isFromCache = uiState.isFromCache,
        errorTitle = "Feuerwetter nicht verfügbar",
        onRefresh = onRefresh,
        onBack = onBack,
        content = uiState.data?.let { data ->
            {
                // listOfNotNull drops a missing series, so the page shows zero, one or two cards,
                // with waldbrand before grasland.
                listOfNotNull(data.waldbrand, data.grasland).forEach { series -> item { FireSeriesCard(series) } }
                weatherState.errorMessage?.let { item { StatusBanner(message = it, isWarning = weatherState.isFromCache) } }
                // Empty when there is no reading or no timestamp; a timestamp of 14:00 gives the
                // heading "Wetterstation · Stand: 14:00".
                val stand = weatherState.reading?.timestamp?.let { " · Stand: $it" }.orEmpty()
                // Station metrics are listed even with a null reading, since fireStationMetrics
                // always yields four entries.
                metricSection("Wetterstation$stand", fireStationMetrics(weatherState.reading))
            }
        }
    )
}

@Composable
private fun FireSeriesCard(series: DwdFireIndexSeries) {
    val openExternalLink = rememberExternalLinkLauncher()
    val assessment = fireWeatherAssessment(series)
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f))
    ) {
        // The header strip takes its colours from the first day's level, matching the assessment
        // text.
        Surface(modifier = Modifier.fillMaxWidth(), color = assessment.container, contentColor = assessment.content) {
            Column(modifier = Modifier.padding(14.dp)) {
                Text(assessment.title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                Text(assessment.message, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                Text(assessment.details, style = MaterialTheme.typography.bodySmall)
            }
        }
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each day gets a column of equal width through weight(1f), so more days mean
                // narrower boxes.
                fireWeatherScale(series).forEach { item ->
                    Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(item.label, style = MaterialTheme.typography.labelSmall, textAlign = TextAlign.Center)
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(6.dp),
                            color = item.color,
                            contentColor = fireWeatherPalette(item.level).content
                        ) {
                            // Scale items carry value ?: 0, so a missing day shows a dash. A level
                            // of 7 also shows a dash, and both fall back to the grey palette.
                            Text(
                                text = if (item.level in 1..FIRE_LEVELS.size) "${item.level}" else "–",
                                modifier = Modifier.padding(vertical = 6.dp),
                                textAlign = TextAlign.Center,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }
            // The map appears only when the series has a map address. A square box holds a spinner
            // while loading and a short text if loading fails.
            series.mapUrl?.let { mapUrl ->
                SubcomposeAsyncImage(
                    model = mapUrl,
                    contentDescription = "Karte ${series.title}",
                    modifier = Modifier.fillMaxWidth().aspectRatio(1f),
                    loading = { Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() } },
                    error = {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Text("Karte nicht verfügbar", style = MaterialTheme.typography.bodySmall)
                        }
                    },
                    contentScale = ContentScale.Fit
                )
            }
            series.sourceUrl?.let { url ->
                TextButton(onClick = { openExternalLink(url) }) { Text("Quelle: Deutscher Wetterdienst") }
            }
        }
    }
}

/**
 * Builds exactly four metrics. A null reading passes null for every field to stationValue, and the
 * wind gust appears as the wind entry's detail line.
 */
private fun fireStationMetrics(r: WeatherReading?): List<Metric> = listOf(
    Metric("Temperatur", stationValue(r?.temperature, "°C")),
    Metric("Luftfeuchte", stationValue(r?.humidity, "%", 0)),
    Metric("Wind", stationValue(r?.windSpeed, "km/h"), detail = "Böe ${stationValue(r?.windGust, "km/h")}"),
    Metric("Regen heute", stationValue(r?.rainToday, "mm")),
)

/**
 * Rates a series by its first day, the current one.
 */
internal fun fireWeatherAssessment(series: DwdFireIndexSeries): FireWeatherAssessment {
    // Empty days give a null first day, so the message reads "Heute: keine Angabe".
    val first = series.days.firstOrNull()
    // Level 3 reads index 2 and gives "Stufe 3 – mittlere Gefahr". Null becomes 0 and index -1,
    // and level 6 reads index 5; both are out of range, so getOrNull yields "keine Angabe".
    val level = first?.value
    val palette = fireWeatherPalette(level)
    // Station and update time are optional parts joined by a middle dot; with neither present, the
    // details line is an empty string.
    return FireWeatherAssessment(
        title = series.title,
        message = "${first?.label ?: "Heute"}: " +
            (FIRE_LEVELS.getOrNull((level ?: 0) - 1)?.let { "Stufe $level – ${it.first}" } ?: "keine Angabe"),
        details = listOfNotNull(series.station?.let { "Station $it" }, series.updatedAt?.let { "Stand: $it" })
            .joinToString(" · "),
        index = level?.toDouble(),
        level = level,
        container = palette.container,
        content = palette.content,
    )
}

/**
 * The number falls back to 0, but the colour is taken from the raw value; both paths end in the
 * grey palette for a missing day.
 */
internal fun fireWeatherScale(series: DwdFireIndexSeries): List<FireWeatherScaleItem> =
    series.days.map { FireWeatherScaleItem(it.label, it.value ?: 0, fireWeatherPalette(it.value).container) }

// A level outside 1 to 5 or none gets neutral grey.
internal fun fireWeatherPalette(level: Int?): FireWeatherPalette =
    FIRE_LEVELS.getOrNull((level ?: 0) - 1)?.second ?: FireWeatherPalette(Color(0xFFE0E0E0), Color.Black)

// DWD's five levels of the forest fire and grassland fire index, in the colours of its maps.
private val FIRE_LEVELS = listOf(
    "sehr geringe Gefahr" to FireWeatherPalette(Color(0xFFFFFFB2), Color.Black),
    "geringe Gefahr" to FireWeatherPalette(Color(0xFFFECC5C), Color.Black),
    "mittlere Gefahr" to FireWeatherPalette(Color(0xFFFD8D3C), Color.Black),
    "hohe Gefahr" to FireWeatherPalette(Color(0xFFF03B20), Color.White),
    "sehr hohe Gefahr" to FireWeatherPalette(Color(0xFFBD0026), Color.White),
)
