/*
 * Keeps each composable lambda for the weather blog screen in a private property that is created
 * once with the object, and hands it out through a getter, so every call returns the same lambda
 * instance. Three of the lambdas fill Coil's subcompose image slots for the loading, error and
 * success states. The other two supply a fullscreen icon and a retry button label.
 */
package de.renbebex.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Fullscreen
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImagePainter
import coil3.compose.SubcomposeAsyncImageContent
import coil3.compose.SubcomposeAsyncImageScope

/** Shared composable lambdas used by the weather blog screen. */
object ComposableSingletonsWeatherBlogScreen {
  // Shown in place of the image when it could not be loaded.
  private val imageErrorContent: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit = {
    Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 32.dp),
        contentAlignment = Alignment.Center, content = {
          Text(
              "Bild konnte nicht geladen werden.",
              color = MaterialTheme.colorScheme.error,
              textAlign = TextAlign.Center
          )
        })
  }

  // Shown in place of the image while it is loading.
  private val imageLoadingContent: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = {
    Box(modifier = Modifier.fillMaxWidth().padding(vertical = 48.dp),
        contentAlignment = Alignment.Center, content = {
          CircularProgressIndicator()
        })
  }

  /**
   * The content description gives accessibility services a spoken label for the fullscreen action,
   * since the icon has no visible text.
   */
  private val fullscreenIconContent: @Composable () -> Unit = {
    Icon(imageVector = Icons.Rounded.Fullscreen, contentDescription = "Bild im Vollbild öffnen")
  }

  // Shows the loaded image once loading has succeeded.
  private val imageSuccessContent: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Success) -> Unit = {
    SubcomposeAsyncImageContent()
  }

  /**
   * The RowScope receiver matches the content slot of Material 3 buttons, so this can be passed
   * straight in as a button's content.
   */
  private val retryButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "Erneut versuchen")
  }

  /**
   * Returns the stored instance rather than building a new lambda.
   */
  fun getRetryButtonContent(): @Composable RowScope.() -> Unit = retryButtonContent

  fun getFullscreenIconContent(): @Composable () -> Unit = fullscreenIconContent

  /**
   * The Error state argument is ignored, so every failure shows the same message.
   */
  fun getImageErrorContent(): @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit = imageErrorContent

  /**
   * SubcomposeAsyncImageContent draws the painter of the enclosing SubcomposeAsyncImage.
   */
  fun getImageSuccessContent(): @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Success) -> Unit = imageSuccessContent

  /**
   * The spinner sits in 48 dp of padding above and below, which gives the slot 96 dp of height
   * plus the spinner while the image loads.
   */
  fun getImageLoadingContent(): @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = imageLoadingContent
}
