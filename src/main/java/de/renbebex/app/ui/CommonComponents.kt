/*
 * Shared Compose pieces for the station pages: a header row with a back button, a title block and
 * an optional refresh icon, a full-width status banner, a fixed-ratio image placeholder, and the
 * spray drift card with its rows. None of them hold state; each draws only from its parameters and
 * the current MaterialTheme. DriftScaleCard and DriftScaleRow work as a pair through
 * ComposableSingletonsAgriculturalWeatherScreen: the card takes that object's driftScaleContent,
 * which calls DriftScaleRow once per wind band.
 */
package de.renbebex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Subtitle and headerNote each add a line only when non-null, so the title block is one to three
 * lines tall. statusBarsPadding keeps the row below the system status bar.
 */
@Composable
fun StationPageHeader(
    title: String,
    subtitle: String? = null,
    headerNote: String? = null,
    isRefreshing: Boolean,
    onRefresh: (() -> Unit)?,
    onBack: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(horizontal = 4.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Zurück")
        }
        // weight(1f) gives the text all the width left between the two icons, so a long title
        // wraps instead of pushing the refresh icon off the row.
        Column(modifier = Modifier.weight(1f).padding(horizontal = 4.dp)) {
            Text(text = title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge)
            subtitle?.let {
                Text(text = it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            headerNote?.let {
                Text(text = it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            }
        }
        // Disabled while a refresh runs; the pull-to-refresh indicator shows the progress.
        // Pages without data of their own pass no onRefresh and show no icon.
        onRefresh?.let {
            IconButton(onClick = it, enabled = !isRefreshing) {
                Icon(Icons.Rounded.Refresh, contentDescription = "Aktualisieren")
            }
        }
    }
}

/**
 * Only the warning pair is fixed; with isWarning false, both colours come from the theme.
 * FireWeatherScreen passes isFromCache here, so cached data gets the warning look.
 */
@Composable
fun StatusBanner(message: String, isWarning: Boolean) {
    // Same fixed warning colours as the dust and warning banners, in light and dark mode alike.
    val background = if (isWarning) Color(0xFFFFE08A) else MaterialTheme.colorScheme.surfaceVariant
    val foreground = if (isWarning) Color(0xFF493800) else MaterialTheme.colorScheme.onSurfaceVariant
    Surface(modifier = Modifier.fillMaxWidth(), color = background, shape = RoundedCornerShape(6.dp)) {
        Text(
            text = message,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            color = foreground,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/**
 * Height follows width through aspectRatio, which must be positive: at 360 dp wide, a ratio of 1.5
 * gives 240 dp tall.
 */
@Composable
fun ImagePlaceholder(text: String, aspectRatio: Float) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(aspectRatio)
            .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(8.dp))
            .padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/**
 * The card supplies only its shape and a translucent surface tint. Its heading, bands and note all
 * come from the shared driftScaleContent lambda, so bands are edited there.
 */
@Composable
internal fun DriftScaleCard() {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f)),
        content = ComposableSingletonsAgriculturalWeatherScreen.driftScaleContent
    )
}

/**
 * The range text sits in a fixed 96 dp column, so labels start at the same position in every row.
 * A range wider than that wraps inside the column.
 */
@Composable
internal fun DriftScaleRow(range: String, label: String, color: Color) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Box(modifier = Modifier.size(12.dp).background(color, CircleShape))
        Spacer(Modifier.width(10.dp))
        Text(text = range, modifier = Modifier.width(96.dp), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodySmall)
        Text(text = label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
    }
}
