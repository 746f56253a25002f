/*
 * Applies pinch zoom and drag pan to caller-owned scale and offset states, multiplying scale by
 * each event's zoom factor within 1 to 5 and bounding the offset by the scaled size.
 */
package de.renbebex.app.ui

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class ZoomPanPointerHandler(
    private val scale: MutableFloatState,
    private val offset: MutableState<Offset>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTransformGestures { _, pan, zoom, _ ->
            val newScale = (scale.floatValue * zoom).coerceIn(1f, 5f)
            // At the 1x floor the offset is reset; for example, a pinch from 1.2 by 0.5 gives 0.6,
            // which is clamped to 1.
            if (newScale == 1f) {
                offset.value = Offset.Zero
            } else {
                // Keep the zoomed image from being panned past its edges
                val maxX = size.width * (newScale - 1f) / 2f
                // For example, a width of 400 at scale 3 gives maxX = 400 * 2 / 2 = 400 each way.
                val maxY = size.height * (newScale - 1f) / 2f
                offset.value = Offset(
                    (offset.value.x + pan.x).coerceIn(-maxX, maxX),
                    (offset.value.y + pan.y).coerceIn(-maxY, maxY)
                )
            }
            // The pan bounds above already use newScale, so they match this stored value.
            scale.floatValue = newScale
        }
    }
}
