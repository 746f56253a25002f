/*
 * Holds fixed composable lambdas for the agricultural weather screen, each created once in this
 * object and reused wherever it is passed. One lambda is a lazy-list item that delegates to
 * DriftScaleCard, one is a column body listing wind-speed bands with drift ratings and a closing
 * hint, and one is the inside of a retry button.
 */
package de.renbebex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsAgriculturalWeatherScreen {
  /**
   * The LazyItemScope receiver lets this be passed directly as the body of a lazy list item.
   */
  internal val driftScaleItem: @Composable LazyItemScope.() -> Unit = {
    DriftScaleCard()
  }

  // Spray drift scale by wind speed
  internal val driftScaleContent: @Composable ColumnScope.() -> Unit = {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
      Text(text = "Einschätzung", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
      // Bands run in ascending wind speed, and each lower bound is 0.1 km/h above the previous
      // upper bound, so 1,5 km/h and 1,6 km/h fall in adjacent rows.
      DriftScaleRow("0-1,5 km/h", "keine Abdriftverluste", Color(0xFF2E7D32))
      DriftScaleRow("1,6-7 km/h", "kaum Abdriftverluste", Color(0xFF388E3C))
      DriftScaleRow("7,1-10 km/h", "leichte Abdriftverluste", Color(0xFF8A7600))
      DriftScaleRow("10,1-15 km/h", "erhöhtes Risiko", Color(0xFF8A7600))
      DriftScaleRow("15,1-20 km/h", "hohes Risiko", Color(0xFFF57C00))
      // The last band has no upper bound and covers every speed from 20,1 km/h upward.
      DriftScaleRow("ab 20,1 km/h", "sehr hohes Risiko", Color(0xFFC62828))
      Text(
        text = "Hinweis: Bitte immer die Vorgaben des jeweiligen Mittels, Abstandsauflagen und örtliche Bedingungen beachten.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
      )
    }
  }

  /**
   * The RowScope receiver fits a button's content slot. The icon has no content description
   * because the text beside it already names the action.
   */
  internal val retryButtonContent: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Rounded.Refresh, contentDescription = null)
    Text(text = "Erneut versuchen")
  }
}
