/*
 * Handles one pointer gesture from the first touch until every finger lifts. Each event multiplies
 * the shared scale by its zoom factor and adds its movement to the shared pan.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.positionChanged

import kotlinx.coroutines.launch

// Two-finger pinch zooms; once zoomed, one finger pans. Moved pointers are consumed
// while zooming or panning; the loop ends when no pointer is pressed.
private suspend fun androidx.compose.ui.input.pointer.AwaitPointerEventScope.handlePinchZoomAndPan(
    scale: androidx.compose.animation.core.Animatable<Float, androidx.compose.animation.core.AnimationVector1D>,
    scope: kotlinx.coroutines.CoroutineScope,
    onZoomChanged: (Boolean) -> Unit,
    pan: MutableState<Offset>,
) {
    // With requireUnconsumed set to false, the gesture can start even if another handler has
    // already consumed the down event.
    awaitFirstDown(requireUnconsumed = false)
    do {
        val event = awaitPointerEvent()
        // One finger at scale 1 is not a gesture, so its events stay unconsumed for other
        // handlers.
        val gesturing = event.changes.count { it.pressed } > 1 || scale.value > 1f
        if (gesturing) {
            // For example, a scale of 4 and a zoom factor of 1.5 give 6, which is clamped to 5.
            val next = (scale.value * event.calculateZoom()).coerceIn(1f, 5f)
            scope.launch { snapScaleTo(scale, next) }
            // Back at scale 1, the pan offset is dropped.
            pan.value = if (next <= 1f) Offset.Zero else pan.value + event.calculatePan()
            onZoomChanged(next > 1f)
            event.changes.forEach { if (it.positionChanged()) it.consume() }
        }
    } while (event.changes.any { it.pressed })
}
