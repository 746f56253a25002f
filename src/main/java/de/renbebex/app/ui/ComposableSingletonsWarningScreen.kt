/*
 * Holds the fixed composable content of a weather warning screen as stored lambdas: a list item
 * showing the warning map card, the loading, error and success slots for the map image, the labels
 * of three buttons, and a card for when no warning is active. Each value is built once with the
 * object and reads no outside state, so every caller gets the same instance.
 */
package de.renbebex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImagePainter
import coil3.compose.SubcomposeAsyncImageContent
import coil3.compose.SubcomposeAsyncImageScope

/**
 * Shared non-capturing composable lambdas used by the warning screen.
 */
public object ComposableSingletonsWarningScreen {
    /**
     * The LazyItemScope receiver lets this serve as one item of a lazy list; the receiver is
     * unused and the card takes no arguments.
     */
    internal val warningMapItem: @Composable (LazyItemScope.() -> Unit) =
        { WarningMapCard() }

    /**
     * Filling the full size and centering keeps the spinner in the middle of the area the map will
     * occupy.
     */
    internal val mapLoadingContent: @Composable (SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit) =
        { Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() } }

    /**
     * Shown in place of the map when the image fails to load; the padding keeps the centered
     * message off the edges.
     */
    internal val mapErrorContent: @Composable (SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit) =
        { Box(modifier = Modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.Center) { Text(text = "Warnkarte konnte nicht geladen werden.", color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center) } }

    /**
     * Draws the loaded map using the image settings of the enclosing SubcomposeAsyncImage scope.
     */
    internal val mapSuccessContent: @Composable (SubcomposeAsyncImageScope.(AsyncImagePainter.State.Success) -> Unit) =
        { SubcomposeAsyncImageContent() }

    /**
     * The RowScope receiver matches the content slot of Material 3 buttons.
     */
    internal val openMapButtonContent: @Composable (RowScope.() -> Unit) =
        { Text(text = "DWD-Warnkarte öffnen") }

    internal val detailsButtonContent: @Composable (RowScope.() -> Unit) =
        { Text(text = "Detaillierte Warninformationen") }

    /**
     * The icon has no contentDescription, so accessibility services announce only the two texts,
     * and the district named in the message is fixed.
     */
    internal val noWarningContent: @Composable (() -> Unit) =
        { Row(modifier = Modifier.padding(18.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) { Icon(imageVector = Icons.Rounded.CheckCircle, contentDescription = null) ; Spacer(Modifier.width(12.dp)) ; Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { Text(text = "Keine Wetterwarnung aktiv", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold) ; Text(text = "Für den Kreis Düren liegt derzeit keine Warnung vor.", style = MaterialTheme.typography.bodyMedium) } } }

    /**
     * Button label shown when loading can be tried again.
     */
    internal val retryButtonContent: @Composable (RowScope.() -> Unit) =
        { Text(text = "Erneut versuchen") }
}
