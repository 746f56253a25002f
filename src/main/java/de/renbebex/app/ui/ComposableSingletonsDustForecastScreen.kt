/*
 * Keeps fixed composable lambdas as object-level values, so callers pass the same instances on
 * every call. They fill Coil SubcomposeAsyncImage slots for the Loading, Success and Error states,
 * in a normal and a white-spinner fullscreen variant. They also supply icon content and RowScope
 * button labels. None reads outside state, and only the Success lambdas use their state argument,
 * through SubcomposeAsyncImageContent.
 */
package de.renbebex.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImagePainter
import coil3.compose.SubcomposeAsyncImageContent
import coil3.compose.SubcomposeAsyncImageScope

internal object ComposableSingletonsDustForecastScreen {

    /**
     * Centres a default-coloured spinner over the whole image area while loading; the Loading
     * state argument is not read.
     */
    val imageLoadingContent: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator()
        }
    }

    /**
     * The RowScope receiver fits a Material button's content slot, so this can be passed directly
     * as the button body.
     */
    val closeButtonContent: @Composable RowScope.() -> Unit = {
        Text("Schließen")
    }

    val fullscreenLoadingContent: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            // Differs from imageLoadingContent only by the white spinner colour.
            CircularProgressIndicator(color = Color.White)
        }
    }

    /**
     * Shows one fixed message for any failure; the Error state, and so its cause, is never read.
     */
    val imageErrorContent: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(20.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "Vorhersagebild konnte nicht geladen werden.",
                color = Color(0xFF7B1B1B),
                textAlign = TextAlign.Center,
            )
        }
    }

    /**
     * Draws the loaded image through SubcomposeAsyncImageContent; its body is identical to
     * imageSuccessContent.
     */
    val fullscreenSuccessContent: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Success) -> Unit = {
        SubcomposeAsyncImageContent()
    }

    val imageSuccessContent: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Success) -> Unit = {
        SubcomposeAsyncImageContent()
    }

    val closeIconContent: @Composable () -> Unit = {
        Icon(imageVector = Icons.Rounded.Close, contentDescription = "Vollbild schließen")
    }

    val refreshIconContent: @Composable () -> Unit = {
        Icon(imageVector = Icons.Rounded.Refresh, contentDescription = "Bild aktualisieren")
    }

    /**
     * White text, like the fullscreen spinner.
     */
    val resetZoomButtonContent: @Composable RowScope.() -> Unit = {
        Text("Zurücksetzen", color = Color.White)
    }
}
