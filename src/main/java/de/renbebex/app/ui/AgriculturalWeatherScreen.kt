package de.renbebex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import de.renbebex.app.data.WeatherForecast
import de.renbebex.app.data.WeatherForecastDay
import de.renbebex.app.data.WeatherForecastHour
import de.renbebex.app.data.WeatherReading

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AgriculturalWeatherScreen(
    weatherState: WeatherUiState,
    forecastState: WeatherForecastUiState,
    onRefresh: () -> Unit,
    onBack: () -> Unit
) {
    val reading = weatherState.reading
    val isRefreshing = weatherState.isRefreshing || forecastState.isRefreshing
    Surface(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
            StationPageHeader(
                title = "Agrarwetter",
                subtitle = reading?.timestamp?.takeIf { it.isNotBlank() }?.let { "Stand: $it" } ?: "Linnich-Gevenich",
                isRefreshing = isRefreshing,
                onRefresh = onRefresh,
                onBack = onBack
            )
            PullToRefreshBox(isRefreshing = isRefreshing, onRefresh = onRefresh, modifier = Modifier.fillMaxSize()) {
                when {
                    reading != null -> AgriculturalContent(reading, weatherState, forecastState)
                    weatherState.isRefreshing -> CircularProgressIndicator(Modifier.fillMaxSize().wrapContentSize())
                    else -> AgriculturalError(weatherState.errorMessage ?: "Noch keine Messwerte vorhanden.", onRefresh)
                }
            }
        }
    }
}

@Composable
private fun AgriculturalContent(reading: WeatherReading, weatherState: WeatherUiState, forecastState: WeatherForecastUiState) {
    val forecast = forecastState.forecast
    LazyColumn(
        modifier = Modifier.fillMaxSize().navigationBarsPadding(),
        contentPadding = PaddingValues(start = 16.dp, top = 18.dp, end = 16.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        weatherState.errorMessage?.let { item { StatusBanner(it, isWarning = weatherState.isFromCache) } }
        forecastState.errorMessage?.let { item { StatusBanner("Vorhersage: $it", isWarning = forecastState.isFromCache) } }

        item {
            val soil = soilStatusAssessment(reading.soilTemperatureMinus5, reading.soilMoistureMinus20)
            TitledAssessment("Boden und Blatt", soil.title, soil.message, soil.details, soil.container, soil.content)
        }
        items(soilMetrics(reading).chunked(2)) { pair ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                pair.forEach { MetricCard(it, Modifier.weight(1f)) }
            }
        }

        reading.windSpeed?.let { wind ->
            item {
                val drift = driftAssessment(wind)
                TitledAssessment("Abdrift", drift.title, drift.message, null, drift.container, drift.content)
            }
        }
        item(content = ComposableSingletonsAgriculturalWeatherScreen.driftScaleItem)

        if (forecast != null) {
            val sprayRows = sprayRows(forecast)
            val hayRows = hayRows(forecast)
            item {
                val spray = sprayWindowAssessment(sprayRows)
                TitledAssessment("Spritzfenster", spray.title, spray.message, spray.details, spray.container, spray.content)
            }
            items(sprayRows) { row ->
                DayWindowsCard(row.dayLabel) {
                    row.slots.forEach { WindowLine(it.window, it.level.shortLabel, it.level.container, it.level.content, it.summary, it.details) }
                }
            }
            item {
                val hay = hayWeatherAssessment(hayRows)
                TitledAssessment("Heuwetter", hay.title, hay.message, hay.details, hay.container, hay.content)
            }
            items(hayRows) { row ->
                DayWindowsCard(row.dayLabel) {
                    row.slots.forEach { WindowLine(it.window, it.level.shortLabel, it.level.container, it.level.content, it.summary, it.details) }
                }
            }
        }
    }
}

@Composable
private fun TitledAssessment(section: String, title: String, message: String, details: String?, container: Color, content: Color) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(section, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), color = container, contentColor = content) {
            Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Text(message, style = MaterialTheme.typography.bodyMedium)
                details?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            }
        }
    }
}

@Composable
private fun DayWindowsCard(dayLabel: String, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.48f))
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(dayLabel, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}

@Composable
private fun WindowLine(window: SprayTimeWindow, shortLabel: String, container: Color, content: Color, summary: String, details: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Surface(shape = RoundedCornerShape(6.dp), color = container, contentColor = content) {
            Text(shortLabel, modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp), fontWeight = FontWeight.SemiBold)
        }
        Column(modifier = Modifier.weight(1f)) {
            Text("${window.label}: $summary", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
            Text(details, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun AgriculturalError(message: String, onRetry: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Agrarwetter nicht verfügbar", fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, style = MaterialTheme.typography.titleLarge)
        Text(
            message,
            modifier = Modifier.padding(top = 8.dp, bottom = 18.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center
        )
        Button(onClick = onRetry, content = ComposableSingletonsAgriculturalWeatherScreen.retryButtonContent)
    }
}

private fun soilMetrics(reading: WeatherReading): List<Metric> =
    listOf(
        "Temperatur +5 cm" to reading.soilTemperaturePlus5,
        "Bodentemperatur −5 cm" to reading.soilTemperatureMinus5,
        "Bodentemperatur −10 cm" to reading.soilTemperatureMinus10,
        "Bodentemperatur −20 cm" to reading.soilTemperatureMinus20,
        "Bodentemperatur −50 cm" to reading.soilTemperatureMinus50,
        "Bodentemperatur −100 cm" to reading.soilTemperatureMinus100,
    ).map { (label, value) -> Metric(label, stationValue(value, "°C"), assessment = value?.let(::soilTemperatureAssessment)) } +
        listOf(
            "Bodenfeuchte −5 cm" to reading.soilMoistureMinus5,
            "Bodenfeuchte −20 cm" to reading.soilMoistureMinus20,
            "Bodenfeuchte −30 cm" to reading.soilMoistureMinus30,
            "Bodenfeuchte −40 cm" to reading.soilMoistureMinus40,
        ).map { (label, value) -> Metric(label, stationValue(value, "cb", 0), assessment = value?.let(::soilMoistureAssessment)) } +
        Metric("Blattfeuchte", stationValue(reading.leafWetness, "/ 15", 0), assessment = reading.leafWetness?.let(::leafWetnessAssessment))

internal fun soilTemperatureAssessment(celsius: Double): MetricAssessment = when {
    celsius <= SOIL_FROST_CELSIUS -> MetricAssessment("gefroren", Color(0xFF1565C0))
    celsius < SOIL_WARM_CELSIUS -> MetricAssessment("kühl", Color(0xFF00838F))
    else -> MetricAssessment("warm", Color(0xFF2E7D32))
}

// Soil moisture is a suction in centibar: the higher the value, the drier the soil.
internal fun soilMoistureAssessment(centibar: Double): MetricAssessment = when {
    centibar <= SOIL_WET_CB -> MetricAssessment("nass", Color(0xFF1565C0))
    centibar <= SOIL_DRY_CB -> MetricAssessment("feucht", Color(0xFF2E7D32))
    else -> MetricAssessment("trocken", Color(0xFFC66A00))
}

internal fun leafWetnessAssessment(level: Double): MetricAssessment =
    if (level >= LEAF_WET_LEVEL) MetricAssessment("nass", Color(0xFF1565C0), "Blatt")
    else MetricAssessment("trocken", Color(0xFF2E7D32), "Blatt")

internal fun soilStatusAssessment(temperature: Double?, moisture: Double?): SoilStatusAssessment {
    val (title, message, level) = when {
        temperature == null || moisture == null -> Triple("Bodenzustand unbekannt", "Es fehlen Bodenwerte.", SprayForecastLevel.Unknown)
        temperature <= SOIL_FROST_CELSIUS -> Triple("Boden gefroren", "Keine Bodenbearbeitung.", SprayForecastLevel.Bad)
        moisture <= SOIL_WET_CB -> Triple("Boden nass", "Befahren vermeiden, Verdichtungsgefahr.", SprayForecastLevel.Bad)
        moisture > SOIL_DRY_CB -> Triple("Boden trocken", "Bewässerung prüfen.", SprayForecastLevel.Limited)
        else -> Triple("Boden befahrbar", "Gute Bedingungen für die Bodenbearbeitung.", SprayForecastLevel.Good)
    }
    val details = "Bodentemperatur −5 cm: ${stationValue(temperature, "°C")} · Bodenfeuchte −20 cm: ${stationValue(moisture, "cb", 0)}"
    return SoilStatusAssessment(title, message, details, level.container, level.content)
}

internal fun driftAssessment(windKmh: Double): DriftAssessment {
    val (_, label, color) = DRIFT_BANDS[driftBand(windKmh)]
    return DriftAssessment("Abdrift: $label", "Aktueller Wind: ${stationValue(windKmh, "km/h")}", color, Color.White)
}

private fun driftBand(windKmh: Double): Int = DRIFT_BANDS.indexOfFirst { windKmh <= it.first }

// Slots run from Good through Limited to Bad: the worse of the rain and wind (or sunshine) ratings wins.
internal fun sprayLevel(hours: List<WeatherForecastHour>): SprayForecastLevel {
    val wind = hours.mapNotNull { it.windSpeed }.maxOrNull() ?: return SprayForecastLevel.Unknown
    val windRating = when {
        driftBand(wind) <= SPRAY_GOOD_DRIFT_BAND -> 0
        driftBand(wind) <= SPRAY_LIMITED_DRIFT_BAND -> 1
        else -> 2
    }
    return SprayForecastLevel.entries[maxOf(rainRating(hours), windRating)]
}

internal fun hayLevel(hours: List<WeatherForecastHour>): HayForecastLevel {
    val sunshine = hours.mapNotNull { it.sunshineMinutes }.ifEmpty { return HayForecastLevel.Unknown }.average()
    return HayForecastLevel.entries[maxOf(rainRating(hours), if (sunshine >= HAY_SUNSHINE_MINUTES) 0 else 1)]
}

private fun rainRating(hours: List<WeatherForecastHour>): Int {
    val amount = hours.sumOf { it.precipitationAmount ?: 0.0 }
    val probability = hours.maxOf { it.precipitationProbability ?: 0.0 }
    return when {
        amount >= RAIN_BAD_MM || probability >= RAIN_BAD_PERCENT -> 2
        amount > 0.0 || probability >= RAIN_LIMITED_PERCENT -> 1
        else -> 0
    }
}

private fun WeatherForecastDay.hoursIn(window: SprayTimeWindow): List<WeatherForecastHour> =
    hours.filter { hour -> hour.validAt?.hour?.let(window::contains) == true }

private fun windowDetails(hours: List<WeatherForecastHour>): String =
    if (hours.isEmpty()) "Keine Stundenwerte" else
        "Wind bis ${stationValue(hours.mapNotNull { it.windSpeed }.maxOrNull(), "km/h", 0)} · " +
            "Regen ${stationValue(hours.sumOf { it.precipitationAmount ?: 0.0 }, "mm")} " +
            "(${stationValue(hours.maxOf { it.precipitationProbability ?: 0.0 }, "%", 0)}) · " +
            "Sonne ${stationValue(hours.mapNotNull { it.sunshineMinutes }.ifEmpty { null }?.sum(), "min", 0)}"

private fun sprayRows(forecast: WeatherForecast): List<SprayForecastRow> = forecast.days.map { day ->
    SprayForecastRow(day.dateLabel, FIELD_WINDOWS.map { window ->
        val hours = day.hoursIn(window)
        val level = sprayLevel(hours)
        SprayForecastSlot(day.dateLabel, window, level, level.longLabel, windowDetails(hours))
    })
}

private fun hayRows(forecast: WeatherForecast): List<HayForecastRow> = forecast.days.map { day ->
    HayForecastRow(day.dateLabel, FIELD_WINDOWS.map { window ->
        val hours = day.hoursIn(window)
        val level = hayLevel(hours)
        HayForecastSlot(day.dateLabel, window, level, level.longLabel, windowDetails(hours))
    })
}

private fun sprayWindowAssessment(rows: List<SprayForecastRow>): SprayWindowAssessment {
    val slot = rows.flatMap { it.slots }.firstOrNull { it.level == SprayForecastLevel.Good }
    val level = slot?.level ?: SprayForecastLevel.Bad
    return SprayWindowAssessment(
        title = slot?.let { "Nächstes Spritzfenster: ${it.dayLabel}, ${it.window.label}" } ?: "Kein günstiges Spritzfenster",
        message = level.longLabel,
        details = slot?.details ?: "Wind oder Regen sprechen in den nächsten Tagen dagegen.",
        container = level.container,
        content = level.content
    )
}

private fun hayWeatherAssessment(rows: List<HayForecastRow>): HayWeatherAssessment {
    val slot = rows.flatMap { it.slots }.firstOrNull { it.level == HayForecastLevel.Good }
    val level = slot?.level ?: HayForecastLevel.Bad
    return HayWeatherAssessment(
        title = slot?.let { "Nächstes Heuwetter: ${it.dayLabel}, ${it.window.label}" } ?: "Kein gutes Heuwetter",
        message = level.longLabel,
        details = slot?.details ?: "Regen oder zu wenig Sonne in den nächsten Tagen.",
        container = level.container,
        content = level.content
    )
}

// Inclusive upper edges of the bands that DriftScaleCard lists; wind is read with one decimal.
private val DRIFT_BANDS = listOf(
    Triple(1.5, "keine Abdriftverluste", Color(0xFF2E7D32)),
    Triple(7.0, "kaum Abdriftverluste", Color(0xFF388E3C)),
    Triple(10.0, "leichte Abdriftverluste", Color(0xFF8A7600)),
    Triple(15.0, "erhöhtes Risiko", Color(0xFF8A7600)),
    Triple(20.0, "hohes Risiko", Color(0xFFF57C00)),
    Triple(Double.MAX_VALUE, "sehr hohes Risiko", Color(0xFFC62828)),
)
private const val SPRAY_GOOD_DRIFT_BAND = 2
private const val SPRAY_LIMITED_DRIFT_BAND = 3
private const val RAIN_BAD_MM = 0.5
private const val RAIN_BAD_PERCENT = 60.0
private const val RAIN_LIMITED_PERCENT = 30.0
private const val HAY_SUNSHINE_MINUTES = 30.0
private const val SOIL_FROST_CELSIUS = 0.0
private const val SOIL_WARM_CELSIUS = 8.0
private const val SOIL_WET_CB = 10.0
private const val SOIL_DRY_CB = 60.0
private const val LEAF_WET_LEVEL = 8.0

private val FIELD_WINDOWS = listOf(
    SprayTimeWindow("06–10 Uhr", 6, 10),
    SprayTimeWindow("10–14 Uhr", 10, 14),
    SprayTimeWindow("14–18 Uhr", 14, 18),
    SprayTimeWindow("18–22 Uhr", 18, 22),
)
