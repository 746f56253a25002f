/*
 * Shows the pollen forecast for one region as a list of day cards inside the shared station page
 * frame. Each day card lists every pollen value as a tinted row with a badge.
 * pollenSeverityPalette maps the value's severity to the row, text and badge colours. With no
 * forecast yet, StationPage shows its spinner or error view instead.
 */
package de.renbebex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.renbebex.app.data.PollenForecast
import de.renbebex.app.data.PollenForecastDay
import de.renbebex.app.data.PollenValue

@Composable
fun PollenForecastScreen(
    uiState: PollenForecastUiState,
    onRefresh: () -> Unit,
    onBack: () -> Unit
) {
    // Subtitle and content both depend on the forecast: without one, the subtitle is a fixed text
    // and content is null.
    val forecast = uiState.forecast
    StationPage(
        title = "Pollenflug",
        subtitle = forecast?.let { "${it.regionName} · ${it.partRegionName}" } ?: "DWD Pollenflug-Gefahrenindex",
        isRefreshing = uiState.isRefreshing,
        errorMessage = uiState.errorMessage,
        isFromCache = uiState.isFromCache,
        errorTitle = "Kein Pollenflug",
        onRefresh = onRefresh,
        onBack = onBack,
        content = forecast?.let { { pollenItems(it) } }
    )
}

private fun LazyListScope.pollenItems(forecast: PollenForecast) {
    // The update times come first as a plain text item, then one item per day in the order of
    // forecast.days.
    item {
        Text(
            text = "Letzte Aktualisierung: ${forecast.lastUpdate}\nNächste Aktualisierung: ${forecast.nextUpdate}",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
    items(forecast.days) { day -> PollenDayCard(day) }
}

@Composable
private fun PollenDayCard(day: PollenForecastDay) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.48f))
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(15.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(day.label, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            // All of a day's values appear in their listed order, whereas the home section sorts
            // them and keeps three.
            day.values.forEach { PollenValueRow(it) }
        }
    }
}

@Composable
private fun PollenValueRow(value: PollenValue) {
    // One palette per value sets the row background, the colour of the name and description, and
    // the badge colour behind the value text.
    val palette = pollenSeverityPalette(value.severity)
    Surface(modifier = Modifier.fillMaxWidth(), color = palette.container, shape = RoundedCornerShape(6.dp)) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(value.name, color = palette.content, fontWeight = FontWeight.SemiBold)
                Text(value.description, color = palette.content, style = MaterialTheme.typography.bodySmall)
            }
            // contentColor White lets the value text inherit white without its own color argument.
            Surface(color = palette.color, contentColor = Color.White, shape = RoundedCornerShape(6.dp)) {
                Text(value.value, modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp), fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * Severity 0 (none) to 6 (high) runs from green to red; -1 and anything else is grey.
 * The badge colour is dark enough for white text.
 */
internal fun pollenSeverityPalette(severity: Int): ScalePalette = when (severity) {
    // Because the when falls through to else, a severity such as 7 or -5 also gets grey instead of
    // an error. A new ScalePalette is built on each call.
    0 -> ScalePalette(Color(0xFF2E7D32), Color(0xFF1B3A1D), Color(0xFFE3F1E4))
    1 -> ScalePalette(Color(0xFF558B2F), Color(0xFF243A13), Color(0xFFEAF3DF))
    2 -> ScalePalette(Color(0xFF827717), Color(0xFF3A3500), Color(0xFFF6F4D2))
    3 -> ScalePalette(Color(0xFFA66A00), Color(0xFF3F2900), Color(0xFFFFF0CC))
    4 -> ScalePalette(Color(0xFFC25400), Color(0xFF452000), Color(0xFFFFE5CF))
    5 -> ScalePalette(Color(0xFFC62828), Color(0xFF4A0C0C), Color(0xFFFFE0DC))
    6 -> ScalePalette(Color(0xFF8E0000), Color(0xFF3D0000), Color(0xFFF9D3D3))
    else -> ScalePalette(Color(0xFF616A70), Color(0xFF202527), Color(0xFFE8ECEE))
}
