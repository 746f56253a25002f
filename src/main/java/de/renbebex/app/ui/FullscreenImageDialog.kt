/*
 * Shows an image request in a full-screen black dialog with a title bar, an optional refresh
 * button and a close button, and lets the image be zoomed and panned. Scale and offset live in two
 * state holders that are shared by the two pointer handlers, the image's graphics layer and the
 * reset button. A change from any of them therefore moves the image and decides whether the reset
 * button shows. Both holders are keyed on the request, so a new request brings fresh, unzoomed
 * state and, through the handler keys, fresh handlers too.
 */
package de.renbebex.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil3.compose.SubcomposeAsyncImage
import coil3.request.ImageRequest

@Composable
fun FullscreenImageDialog(
    title: String,
    request: ImageRequest,
    contentDescription: String,
    errorText: String,
    onRefresh: (() -> Unit)? = null,
    onDismiss: () -> Unit
) {
    // The icon, loading, success and reset-button contents come from this holder object. Only the
    // error content is written inline, because it needs errorText.
    val singletons = ComposableSingletonsDustForecastScreen
    // A new request (refresh) starts unzoomed.
    val scale = remember(request) { mutableFloatStateOf(1f) }
    // Offset is a translation in pixels applied together with the scale; Offset.Zero with a scale
    // of 1 is the untouched image.
    val offset = remember(request) { mutableStateOf(Offset.Zero) }
    // Kept across recompositions so that a running gesture is not restarted.
    val zoomPan = remember(scale, offset) { ZoomPanPointerHandler(scale, offset) }
    val tapZoom = remember(scale, offset) { TapZoomPointerHandler(scale, offset) }

    // Without usePlatformDefaultWidth = false the dialog keeps the platform's default width, and
    // the image could not fill the screen.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(modifier = Modifier.fillMaxSize(), color = Color.Black, contentColor = Color.White) {
            Column(modifier = Modifier.fillMaxSize()) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = title,
                        modifier = Modifier.weight(1f),
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleMedium
                    )
                    if (onRefresh != null) {
                        IconButton(onClick = onRefresh, content = singletons.refreshIconContent)
                    }
                    IconButton(onClick = onDismiss, content = singletons.closeIconContent)
                }
                // clipToBounds keeps a zoomed or shifted image from drawing over the title row and
                // the reset button. Both pointer handlers are attached to this box, so gestures
                // anywhere in the image area reach them.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .clipToBounds()
                        .pointerInput(Unit, zoomPan)
                        .pointerInput(Unit, tapZoom)
                ) {
                    SubcomposeAsyncImage(
                        model = request,
                        contentDescription = contentDescription,
                        contentScale = ContentScale.Fit,
                        loading = singletons.fullscreenLoadingContent,
                        success = singletons.fullscreenSuccessContent,
                        error = {
                            Box(modifier = Modifier.fillMaxSize().padding(20.dp), contentAlignment = Alignment.Center) {
                                Text(text = errorText, color = Color.White, textAlign = TextAlign.Center)
                            }
                        },
                        modifier = Modifier
                            .fillMaxSize()
                            .graphicsLayer {
                                // Scale and offset are read inside the graphicsLayer block, so
                                // zooming and panning only update the layer instead of recomposing
                                // the image.
                                scaleX = scale.floatValue
                                scaleY = scale.floatValue
                                translationX = offset.value.x
                                translationY = offset.value.y
                            }
                    )
                }
                // This is read during composition, so the reset button appears as soon as the
                // scale rises above 1 and goes when it returns to 1 or below. Resetting sets both
                // values back, which recentres the image.
                if (scale.floatValue > 1f) {
                    TextButton(
                        onClick = {
                            scale.floatValue = 1f
                            offset.value = Offset.Zero
                        },
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        content = singletons.resetZoomButtonContent
                    )
                }
            }
        }
    }
}
