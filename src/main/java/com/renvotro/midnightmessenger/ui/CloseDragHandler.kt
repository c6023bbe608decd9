/*
 * Turns a vertical drag into a downward offset stored in drag and decides on release whether the
 * tour closes or the offset returns to zero. Every drag event launches a snapTo on coroutineScope
 * that adds the delta and clamps the result at zero, so dragging upward never makes the offset
 * negative. Closing itself is handed to close along with closing, reduced, enter and onClose.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CloseDragHandler(
    private val drag: Animatable<Float, AnimationVector1D>,
    private val coroutineScope: CoroutineScope,
    private val closing: MutableState<Boolean>,
    private val reduced: Boolean,
    private val enter: Animatable<Float, AnimationVector1D>,
    private val onClose: () -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // A cancelled gesture snaps straight to zero with no animation, unlike a release below the
        // threshold.
        detectVerticalDragGestures(
            // Dragging far enough down closes the tour, otherwise it springs back
            onDragEnd = {
                if (drag.value > 260f) {
                    // The test is strict and uses pixels: an offset of 300 closes, but exactly 260
                    // springs back.
                    close(coroutineScope, closing, reduced, enter, onClose)
                } else {
                    // When reduced is set, the tween lasts 0 ms and the offset jumps back;
                    // otherwise it returns over 180 ms.
                    coroutineScope.launch { drag.animateTo(0f, tween(if (reduced) 0 else 180)) }
                }
            },
            onDragCancel = { coroutineScope.launch { drag.snapTo(0f) } },
            onVerticalDrag = { change, delta ->
                change.consume()
                coroutineScope.launch { drag.snapTo((drag.value + delta).coerceAtLeast(0f)) }
            },
        )
    }
}
