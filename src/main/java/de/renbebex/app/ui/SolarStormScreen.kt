package de.renbebex.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil3.compose.SubcomposeAsyncImage
import coil3.compose.SubcomposeAsyncImageContent
import coil3.request.ImageRequest
import de.renbebex.app.data.SolarStormData
import de.renbebex.app.data.SolarStormScaleSet
import java.text.NumberFormat
import java.util.Locale

@Composable
fun SolarStormScreen(
    uiState: SolarStormUiState,
    onRefresh: () -> Unit,
    onBack: () -> Unit
) {
    val data = uiState.data
    val context = LocalContext.current
    StationPage(
        title = "Sonnensturm",
        subtitle = data?.generatedAt?.let { "Stand: $it" } ?: "Weltraumwetter · NOAA-Skalen",
        isRefreshing = uiState.isRefreshing,
        errorMessage = uiState.errorMessage,
        isFromCache = uiState.isFromCache,
        errorTitle = "Keine Sonnensturmdaten",
        onRefresh = onRefresh,
        onBack = onBack,
        content = data?.let { { solarStormItems(it, context) } }
    )
}

private fun LazyListScope.solarStormItems(data: SolarStormData, context: Context) {
    item {
        SolarCard("NOAA-Skalen") {
            ScaleRow("Aktuell", data.current)
            ScaleRow("Letzte 24 Stunden", data.last24Hours)
        }
    }
    item {
        SolarCard("Sonnenwind und Polarlichter") {
            Text("Sonnenwind: ${data.solarWindSpeedKms?.let { "$it km/s" } ?: "–"}")
            Text("Polarlicht-Wahrscheinlichkeit: ${data.polarLightProbability ?: "–"}")
        }
    }
    if (data.forecast.isNotEmpty()) {
        item {
            SolarCard("Vorhersage") {
                val kpFormat = NumberFormat.getNumberInstance(Locale.GERMANY).apply { maximumFractionDigits = 2 }
                data.forecast.forEach { entry ->
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text("${entry.dateLabel} ${entry.timeLabel}", modifier = Modifier.weight(1f))
                        Text("Kp ${entry.kpIndex?.let { kpFormat.format(it) } ?: "–"}", modifier = Modifier.weight(0.8f))
                        Text(entry.source ?: "–", modifier = Modifier.weight(0.8f))
                        Text(entry.gScale ?: "–", modifier = Modifier.weight(0.3f), fontWeight = FontWeight.SemiBold, textAlign = TextAlign.End)
                    }
                }
            }
        }
    }
    item {
        SubcomposeAsyncImage(
            model = ImageRequest.Builder(context).data(data.solarImageUrl).build(),
            contentDescription = "Aktuelles Bild der Sonne",
            contentScale = ContentScale.Fit,
            loading = { ImagePlaceholder("Sonnenbild wird geladen\u2026", 1f) },
            success = { SubcomposeAsyncImageContent() },
            error = { ImagePlaceholder("Das Sonnenbild konnte nicht geladen werden.", 1f) },
            modifier = Modifier.fillMaxWidth().aspectRatio(1f)
        )
    }
}

@Composable
private fun SolarCard(title: String, content: @Composable () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.48f))
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(15.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            content()
        }
    }
}

@Composable
private fun ScaleRow(label: String, scales: SolarStormScaleSet?) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(label, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant)
        listOf("R" to scales?.r, "S" to scales?.s, "G" to scales?.g).forEach { (letter, value) ->
            Text(value ?: "$letter –", fontWeight = FontWeight.SemiBold)
        }
    }
}
