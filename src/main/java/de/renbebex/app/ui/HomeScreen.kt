/*
 * Builds the scrolling start page: a logo row with a settings button, a warning summary card, the
 * data sections the user chose to show, and a fixed menu of cards for the other pages. Each
 * section turns its part of the UI state into a few text lines and hands them to HomeSectionCard.
 * That card asks for fresh data once when it enters composition and opens the section's page on
 * tap. All navigation goes through the single onOpenPage callback, and refreshes go through one
 * callback per data source.
 */
package de.renbebex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Home's menu: every page that Home opens directly, with its label and icon. */
private val homeMenuEntries: List<Triple<AppPage, String, @Composable () -> Unit>> = listOf(
    Triple(AppPage.LiveValues, "Messwerte", AppNavigationSingletons.thermostatIcon1),
    Triple(AppPage.BodyComfort, "Wohlbefinden", AppNavigationSingletons.thermostatIcon2),
    Triple(AppPage.AgriculturalWeather, "Agrarwetter", AppNavigationSingletons.mapIcon),
    Triple(AppPage.FireWeather, "Feuerwetter", AppNavigationSingletons.centeredColumn),
    Triple(AppPage.DustValues, "Feinstaub", AppNavigationSingletons.airIcon),
    Triple(AppPage.WarningValues, "Warnungen", AppNavigationSingletons.warningAmberIcon1),
    Triple(AppPage.WeatherReport, "Wetterbericht", AppNavigationSingletons.articleIcon1),
    Triple(AppPage.WeatherBlog, "Wetterblog", AppNavigationSingletons.articleIcon2),
    Triple(AppPage.WeatherForecast, "Vorhersage", AppNavigationSingletons.wbSunnyIcon1),
    Triple(AppPage.WeatherTrend, "Wettertrend", AppNavigationSingletons.wbSunnyIcon2),
    Triple(AppPage.PollenForecast, "Pollenflug", AppNavigationSingletons.wbSunnyIcon3),
    Triple(AppPage.SunMoonData, "Sonne & Mond", AppNavigationSingletons.wbSunnyIcon4),
    Triple(AppPage.SolarStorm, "Sonnensturm", AppNavigationSingletons.wbSunnyIcon5),
    Triple(AppPage.Radar, "Wetterradar", AppNavigationSingletons.radarIcon),
    Triple(AppPage.DisplaySelection, "Anzeige", AppNavigationSingletons.airIcon2),
    Triple(AppPage.Settings, "Einstellungen", AppNavigationSingletons.settingsIcon2),
)

@Composable
internal fun HomeScreen(
    warningState: WarningUiState,
    selection: HomeDisplaySelection,
    weatherState: WeatherUiState,
    dustState: DustUiState,
    weatherBlogState: WeatherBlogUiState,
    pollenForecastState: PollenForecastUiState,
    sunMoonDataState: SunMoonDataUiState,
    solarStormState: SolarStormUiState,
    fireWeatherState: FireWeatherUiState,
    onRefreshWeather: () -> Unit,
    onRefreshDust: () -> Unit,
    onRefreshWeatherBlog: () -> Unit,
    onRefreshPollenForecast: () -> Unit,
    onRefreshSunMoonData: () -> Unit,
    onRefreshSolarStorm: () -> Unit,
    onRefreshFireWeather: () -> Unit,
    onOpenPage: (AppPage) -> Unit,
) {
    // statusBarsPadding sits before verticalScroll so the inset stays fixed, while the padding
    // after it pads the scrolled content itself. The 12 dp spacing separates every card, sections
    // and menu alike.
    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(modifier = Modifier.weight(1f)) { AppNavigationSingletons.logoImage() }
                IconButton(onClick = { onOpenPage(AppPage.Settings) }) {
                    AppNavigationSingletons.settingsIcon()
                }
            }
            // The warning card is always shown, whatever the selection says.
            WarningSummaryCard(warningState, onClick = { onOpenPage(AppPage.WarningValues) })
            // Each flag in selection decides whether its section enters composition, and entering
            // is what triggers that section's refresh. Agricultural weather and body comfort both
            // call onRefreshWeather, so showing both asks twice for the same weather data.
            if (selection.showWeatherBlog) WeatherBlogSection(weatherBlogState, onRefreshWeatherBlog) { onOpenPage(AppPage.WeatherBlog) }
            if (selection.showAgriculturalWeather) AgriculturalWeatherSection(weatherState, onRefreshWeather) { onOpenPage(AppPage.AgriculturalWeather) }
            if (selection.showFireWeather) FireWeatherSection(fireWeatherState, onRefreshFireWeather) { onOpenPage(AppPage.FireWeather) }
            if (selection.showBodyComfort) BodyComfortSection(weatherState, onRefreshWeather) { onOpenPage(AppPage.BodyComfort) }
            if (selection.showDustValues) DustSection(dustState, onRefreshDust) { onOpenPage(AppPage.DustLiveValues) }
            if (selection.showPollenForecast) PollenSection(pollenForecastState, onRefreshPollenForecast) { onOpenPage(AppPage.PollenForecast) }
            if (selection.showSunMoonData) SunMoonSection(sunMoonDataState, onRefreshSunMoonData) { onOpenPage(AppPage.SunMoonData) }
            if (selection.showSolarStormData) SolarStormSection(solarStormState, onRefreshSolarStorm) { onOpenPage(AppPage.SolarStorm) }
            // Menu cards follow the order of homeMenuEntries and come after the sections, all in
            // the same non-lazy column.
            homeMenuEntries.forEach { (page, label, icon) ->
                Card(onClick = { onOpenPage(page) }, modifier = Modifier.fillMaxWidth()) {
                    Row(
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        // The bounded box keeps a filling icon (the fire weather "f") at icon size.
                        Box(modifier = Modifier.size(24.dp)) { icon() }
                        Text(label, style = MaterialTheme.typography.titleMedium)
                    }
                }
            }
        }
    }
}

@Composable
private fun WarningSummaryCard(uiState: WarningUiState, onClick: () -> Unit) {
    // The first matching case wins. Loaded warnings are listed even if an error message is also
    // set, an error only shows when there are no warnings, and the loading text only appears
    // before the first load. Each warning gives one line, its headline or, if that is blank, its
    // event; two warnings make two lines under the title "Aktive Warnungen: 2".
    val summary = when {
        uiState.hasWarnings -> uiState.warnings.joinToString("\n") { it.headline.ifBlank { it.event } }
        uiState.errorMessage != null -> uiState.errorMessage
        !uiState.hasLoaded -> "Warnungen werden geladen…"
        else -> "Keine Warnungen für den Kreis Düren"
    }
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AppNavigationSingletons.paddedWarningIcon()
            Column(modifier = Modifier.padding(vertical = 12.dp).padding(end = 16.dp)) {
                Text(
                    text = if (uiState.hasWarnings) "Aktive Warnungen: ${uiState.warnings.size}" else "Wetterwarnungen",
                    fontWeight = FontWeight.SemiBold,
                )
                Text(summary, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/** One compact home section; its data is requested when the section is shown. */
@Composable
private fun HomeSectionCard(title: String, lines: List<String>, onRefresh: () -> Unit, onClick: () -> Unit) {
    // LaunchedEffect keyed on Unit runs once per entry into composition, not on recomposition, so
    // hiding a section and showing it again starts a new refresh.
    LaunchedEffect(Unit) { onRefresh() }
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
            Text(title, fontWeight = FontWeight.SemiBold)
            lines.forEach { Text(it, style = MaterialTheme.typography.bodyMedium) }
        }
    }
}

/**
 * Used when a section has nothing to show: the error message if one is set, else the loading text.
 * A finished load with no data and no error therefore still reads as loading.
 */
private fun notLoaded(errorMessage: String?): List<String> = listOf(errorMessage ?: "Wird geladen…")

@Composable
private fun WeatherBlogSection(uiState: WeatherBlogUiState, onRefresh: () -> Unit, onClick: () -> Unit) {
    val entry = uiState.blog?.entries?.firstOrNull()
    // The second line joins only the non-blank author and date with " · ", so with both blank it
    // is an empty line. Without an entry, an error message wins over "Kein Eintrag", and "Kein
    // Eintrag" needs hasLoaded.
    val lines = entry?.let { listOf(it.title, listOf(it.author, it.publishedAt).filter(String::isNotBlank).joinToString(" · ")) }
        ?: listOf(uiState.errorMessage ?: if (uiState.hasLoaded) "Kein Eintrag" else "Wird geladen…")
    HomeSectionCard("Wetterblog", lines, onRefresh, onClick)
}

@Composable
private fun AgriculturalWeatherSection(uiState: WeatherUiState, onRefresh: () -> Unit, onClick: () -> Unit) {
    // The soil assessment is built from two reading fields, and its title and details become the
    // card's two lines. With no reading there is no assessment, and the card falls back to
    // notLoaded.
    val soil = uiState.reading?.let { soilStatusAssessment(it.soilTemperatureMinus5, it.soilMoistureMinus20) }
    HomeSectionCard("Agrarwetter", soil?.let { listOf(it.title, it.details) } ?: notLoaded(uiState.errorMessage), onRefresh, onClick)
}

@Composable
private fun FireWeatherSection(uiState: FireWeatherUiState, onRefresh: () -> Unit, onClick: () -> Unit) {
    // Forest and grassland values that are null are dropped, and each remaining one becomes "title
    // · message". If data exists but both are null, the list is empty rather than null, so the
    // card shows its title alone instead of the notLoaded text.
    val lines = uiState.data?.let { data ->
        listOfNotNull(data.waldbrand, data.grasland).map { fireWeatherAssessment(it).run { "$title · $message" } }
    }
    HomeSectionCard("Feuerwetter", lines ?: notLoaded(uiState.errorMessage), onRefresh, onClick)
}

@Composable
private fun BodyComfortSection(uiState: WeatherUiState, onRefresh: () -> Unit, onClick: () -> Unit) {
    // thermalStress receives the whole reading; its label and formatted index form the first line
    // and its detail the second.
    val stress = uiState.reading?.let(::thermalStress)
    HomeSectionCard("Wohlbefinden", stress?.let { listOf("${it.label}: ${it.formattedIndex}", it.detail) } ?: notLoaded(uiState.errorMessage), onRefresh, onClick)
}

@Composable
private fun DustSection(uiState: DustUiState, onRefresh: () -> Unit, onClick: () -> Unit) {
    // Only sensors that are present give a line, so one missing sensor shortens the card. With
    // none, ifEmpty shows the notLoaded text even after a load.
    val lines = listOfNotNull(uiState.sensor1, uiState.sensor2).map {
        "${it.stationName}: PM2,5 ${stationValue(it.pm25, "µg/m³")} · PM10 ${stationValue(it.pm10, "µg/m³")}"
    }
    HomeSectionCard("Feinstaub", lines.ifEmpty { notLoaded(uiState.errorMessage) }, onRefresh, onClick)
}

@Composable
private fun PollenSection(uiState: PollenForecastUiState, onRefresh: () -> Unit, onClick: () -> Unit) {
    val day = uiState.forecast?.days?.firstOrNull()
    // Only the first day is used: its label, then its three values with the highest severity.
    // sortedByDescending is stable, so equal severities keep their listed order, and if a day has
    // fewer than three values, all of them are shown.
    val lines = day?.let { listOf(it.label) + it.values.sortedByDescending { value -> value.severity }.take(3).map { value -> "${value.name}: ${value.description}" } }
    HomeSectionCard("Pollenflug", lines ?: notLoaded(uiState.errorMessage), onRefresh, onClick)
}

@Composable
private fun SunMoonSection(uiState: SunMoonDataUiState, onRefresh: () -> Unit, onClick: () -> Unit) {
    val lines = uiState.data?.let { data ->
        val entries = data.sections.flatMap { it.entries } + data.entries
        // Entries from all sections come before the top-level ones, and for each of the four
        // labels the first case-insensitive match is taken. Lines keep this fixed order and a
        // label with no entry is left out; if none match, the card shows only its title.
        listOf("Sonnenaufgang", "Sonnenuntergang", "Mondaufgang", "Monduntergang").mapNotNull { label ->
            entries.firstOrNull { it.label.equals(label, ignoreCase = true) }?.let { "$label: ${it.value}" }
        }
    }
    HomeSectionCard("Sonne & Mond", lines ?: notLoaded(uiState.errorMessage), onRefresh, onClick)
}

@Composable
private fun SolarStormSection(uiState: SolarStormUiState, onRefresh: () -> Unit, onClick: () -> Unit) {
    // Null r, s and g values are skipped and the rest are joined with " · ". With all three null,
    // or no current block, the line reads "Aktuell: –", and a missing probability is also shown as
    // the dash.
    val lines = uiState.data?.let { data ->
        listOf(
            "Aktuell: " + listOfNotNull(data.current?.r, data.current?.s, data.current?.g).joinToString(" · ").ifEmpty { "–" },
            "Polarlicht-Wahrscheinlichkeit: ${data.polarLightProbability ?: "–"}",
        )
    }
    HomeSectionCard("Sonnensturm", lines ?: notLoaded(uiState.errorMessage), onRefresh, onClick)
}
