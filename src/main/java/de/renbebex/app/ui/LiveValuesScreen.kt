/*
 * Shows the station's current reading as headed groups of metric cards, inside a shared frame that
 * other station pages also use. LiveValuesScreen turns the reading into sections of Metric values,
 * StationPage chooses between content, spinner and error view, and metricSection lays each section
 * out as rows of two MetricCards in a lazy list. stationValue formats every number the same way,
 * with the German decimal comma and a fixed number of places. standText builds the subtitle from
 * the reading's timestamp.
 */
package de.renbebex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import de.renbebex.app.data.WeatherReading
import java.text.NumberFormat
import java.util.Locale

/**
 * content stays null until a reading exists, which makes StationPage show the spinner or the error
 * view. Once there is a reading, the lambda rebuilds all sections from it each time the list
 * content is built.
 */
@Composable
fun LiveValuesScreen(uiState: WeatherUiState, onRefresh: () -> Unit, onBack: () -> Unit) {
    StationPage(
        title = "Messwerte",
        subtitle = uiState.reading.standText(),
        isRefreshing = uiState.isRefreshing,
        errorMessage = uiState.errorMessage,
        isFromCache = uiState.isFromCache,
        errorTitle = "Messwerte nicht verfügbar",
        onRefresh = onRefresh,
        onBack = onBack,
        content = uiState.reading?.let { reading ->
            { liveValueSections(reading).forEach { (heading, metrics) -> metricSection(heading, metrics) } }
        }
    )
}

/**
 * The list order is the screen order of sections and metrics. Humidity, solar radiation, leaf
 * wetness and wind degrees use 0 places, the rest the default 1. A wind bearing of 225.0 becomes
 * the detail "225°": the blank unit leaves the bare number, and the degree sign is appended
 * without a space.
 */
private fun liveValueSections(r: WeatherReading): List<Pair<String, List<Metric>>> = listOf(
    "Temperatur" to listOf(
        Metric("Aktuell", stationValue(r.temperature, "°C")),
        Metric("Gefühlt", stationValue(r.apparentTemperature, "°C")),
        Metric("Tiefstwert", stationValue(r.temperatureMin, "°C")),
        Metric("Höchstwert", stationValue(r.temperatureMax, "°C")),
        Metric("Durchschnitt", stationValue(r.temperatureAverage, "°C")),
    ),
    "Feuchte und Luftdruck" to listOf(
        Metric("Taupunkt", stationValue(r.dewPoint, "°C")),
        Metric("Luftfeuchte", stationValue(r.humidity, "%", 0)),
        Metric("Luftdruck", stationValue(r.pressure, "hPa")),
    ),
    "Wind" to listOf(
        Metric("Wind", stationValue(r.windSpeed, "km/h")),
        Metric("Mittel 10 min", stationValue(r.windTenMinutes, "km/h")),
        Metric("Böe", stationValue(r.windGust, "km/h")),
        Metric("Richtung", r.windDirection ?: "–", detail = r.windDegrees?.let { "${stationValue(it, "", 0)}°" }),
    ),
    "Niederschlag" to listOf(
        Metric("Regen heute", stationValue(r.rainToday, "mm")),
        Metric("Regenrate", stationValue(r.rainRate, "mm/h")),
        Metric("Regen Monat", stationValue(r.rainMonth, "mm")),
    ),
    "Sonne und Verdunstung" to listOf(
        Metric("Solarstrahlung", stationValue(r.solarRadiation, "W/m²", 0)),
        Metric("UV-Index", stationValue(r.uvIndex, "")),
        Metric("Evapotranspiration", stationValue(r.evapotranspiration, "mm")),
        Metric("Blattfeuchte", stationValue(r.leafWetness, "", 0)),
    ),
)

/**
 * The frame of the station pages: header, pull to refresh, and the content while there is some
 * (content is null before the first load), else the spinner while loading, else the error view.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun StationPage(
    title: String,
    subtitle: String,
    isRefreshing: Boolean,
    errorMessage: String?,
    isFromCache: Boolean,
    errorTitle: String,
    onRefresh: () -> Unit,
    onBack: () -> Unit,
    content: (LazyListScope.() -> Unit)?,
) {
    Surface(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
            StationPageHeader(title = title, subtitle = subtitle, isRefreshing = isRefreshing, onRefresh = onRefresh, onBack = onBack)
            PullToRefreshBox(isRefreshing = isRefreshing, onRefresh = onRefresh, modifier = Modifier.fillMaxSize()) {
                // Content wins over the other states: while a reading is shown, a refresh only
                // shows the pull indicator. The centred spinner appears only when there is nothing
                // to show yet.
                when {
                    content != null -> LazyColumn(
                        modifier = Modifier.fillMaxSize().navigationBarsPadding(),
                        contentPadding = PaddingValues(16.dp, 16.dp, 16.dp, 28.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // An error next to existing data becomes the first list item, a banner
                        // whose isWarning flag follows isFromCache, so the values stay visible
                        // below it.
                        errorMessage?.let { item { StatusBanner(message = it, isWarning = isFromCache) } }
                        content()
                    }

                    isRefreshing -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }

                    else -> Column(
                        modifier = Modifier.fillMaxSize().padding(28.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Reached only with no content and no refresh running. Without an error
                        // message a generic text is shown, and the button starts the same refresh
                        // as pulling.
                        Text(errorTitle, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
                        Text(
                            text = errorMessage ?: "Noch keine Daten vorhanden.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.Center
                        )
                        Button(onClick = onRefresh) { Text("Erneut versuchen") }
                    }
                }
            }
        }
    }
}

/**
 * Metrics are paired with chunked(2), so five metrics give rows of 2, 2 and 1. The lone last card
 * gets a weighted Spacer beside it, so it keeps half the width instead of stretching across the
 * row.
 */
internal fun LazyListScope.metricSection(heading: String, metrics: List<Metric>) {
    item { Text(heading, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold) }
    items(metrics.chunked(2)) { row ->
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            row.forEach { MetricCard(it, Modifier.weight(1f)) }
            if (row.size == 1) Spacer(Modifier.weight(1f))
        }
    }
}

/** A metric's card on the live values and agricultural pages: label, value, then its detail or assessment. */
@Composable
internal fun MetricCard(metric: Metric, modifier: Modifier) {
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f))
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(metric.label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
            Text(metric.value, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge)
            // Detail and assessment are both optional and can both show, detail first; the
            // assessment's own colour is used for its prefix and text.
            metric.detail?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall) }
            metric.assessment?.let {
                Text("${it.prefix} ${it.text}", color = it.color, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}

/**
 * A null reading or a blank timestamp falls back to the station name.
 */
internal fun WeatherReading?.standText(): String =
    this?.timestamp?.takeIf { it.isNotBlank() }?.let { "Stand: $it" } ?: "Wetterstation Linnich-Gevenich"

/**
 * German decimal comma, no grouping, exactly `decimals` places; null gives the dash and a blank
 * unit the number alone.
 */
internal fun stationValue(value: Double?, unit: String, decimals: Int = 1): String {
    if (value == null) return "–"
    // A formatter is built per call, with grouping off and equal minimum and maximum places. So
    // 1013.26 hPa gives "1013,3 hPa" rather than "1.013,3 hPa", and a humidity of 87.6 with 0
    // places gives "88 %".
    val number = NumberFormat.getNumberInstance(Locale.GERMANY).apply {
        isGroupingUsed = false
        minimumFractionDigits = decimals
        maximumFractionDigits = decimals
    }.format(value)
    return if (unit.isBlank()) number else "$number $unit"
}
