package de.renbebex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import coil3.compose.AsyncImagePainter
import coil3.compose.SubcomposeAsyncImageContent
import coil3.compose.SubcomposeAsyncImageScope

/** Shared composable lambdas used by the sun and moon data screen. */
object ComposableSingletonsSunMoonDataScreen {
  // Shows the loaded image once loading has succeeded.
  private val imageSuccessContent: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Success) -> Unit = {
    SubcomposeAsyncImageContent()
  }

  /**
   * The RowScope receiver matches row-based content slots such as the Material3 Button's.
   */
  private val retryButtonContent: @Composable RowScope.() -> Unit = {
    Text("Erneut versuchen")
  }

  /**
   * Returns the stored lambda itself, so every call hands out the same instance instead of
   * building a new one.
   */
  fun getRetryButtonContent(): @Composable RowScope.() -> Unit = retryButtonContent

  fun getImageSuccessContent(): @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Success) -> Unit = imageSuccessContent
}
