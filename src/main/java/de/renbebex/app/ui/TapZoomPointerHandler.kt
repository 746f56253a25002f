/*
 * Toggles zoom on double tap, writing into scale and offset state objects supplied by the caller,
 * so other readers of those states see the change.
 */
package de.renbebex.app.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class TapZoomPointerHandler(
    private val scale: MutableFloatState,
    private val offset: MutableState<Offset>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Double tap toggles between the unzoomed view and a fixed zoom level
        detectTapGestures(onDoubleTap = {
            if (scale.floatValue > 1f) {
                // The offset is cleared together with the scale so no pan remains once back at 1x.
                scale.floatValue = 1f
                offset.value = Offset.Zero
            } else {
                // Any scale of 1 or below jumps straight to 2.25, and the offset is left
                // unchanged.
                scale.floatValue = 2.25f
            }
        })
    }
}
