/*
 * Handles vertical drags on a media viewer. When not zoomed, it tracks a downward offset in drag
 * and, on release, either closes the viewer or brings the offset back to zero. Each delta is
 * consumed and applied on the given scope.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class ChatMediaViewerPointerInput(
    private val zoomed: MutableState<Boolean>,
    private val drag: Animatable<Float, AnimationVector1D>,
    private val closeDistance: Float,
    private val onClose: () -> Unit,
    private val scope: CoroutineScope,
    private val reduced: Boolean,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // A view that is zoomed when this handler starts gets no drag handling here.
        if (zoomed.value) {
            return
        }
        detectVerticalDragGestures(
            onDragEnd = {
                if (drag.value > closeDistance) {
                    onClose()
                } else {
                    scope.launch {
                        // When reduced is true, the offset jumps to 0 instead of animating.
                        if (reduced) {
                            drag.snapTo(0f)
                        } else {
                            drag.animateTo(0f)
                        }
                    }
                }
            },
            onDragCancel = {
                scope.launch {
                    drag.snapTo(0f)
                }
            },
            onVerticalDrag = { change, dy ->
                change.consume()
                scope.launch {
                    // The clamp stops upward drags from passing the start: a value of 10 plus dy
                    // of -30 gives 0.
                    drag.snapTo((drag.value + dy).coerceAtLeast(0f))
                }
            },
        )
    }
}
