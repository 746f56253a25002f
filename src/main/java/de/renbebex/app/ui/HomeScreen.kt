package de.renbebex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
    onOpenPage: (AppPage) -> Unit,
) {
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
            WarningSummaryCard(warningState, onClick = { onOpenPage(AppPage.WarningValues) })
            homeMenuEntries.forEach { (page, label, icon) ->
                Card(onClick = { onOpenPage(page) }, modifier = Modifier.fillMaxWidth()) {
                    Row(
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        icon()
                        Text(label, style = MaterialTheme.typography.titleMedium)
                    }
                }
            }
        }
    }
}

@Composable
private fun WarningSummaryCard(uiState: WarningUiState, onClick: () -> Unit) {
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
