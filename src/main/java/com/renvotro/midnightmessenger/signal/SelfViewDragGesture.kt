/*
 * Moves the self-view spot along with a drag and hands it back to the settle animation when the
 * drag ends. Each drag delta snaps spot forward inside scope. Ending or cancelling a drag picks
 * the corner and tuck state through CallChrome.settle. The dragging flag is set at the start and
 * cleared at the end, and animateSpotToTarget stays idle while it is true.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import com.renvotro.midnightmessenger.calling.CallChrome
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun PointerInputScope.detectSelfViewDrag(
    dragging: MutableState<Boolean>,
    touch: State<() -> Unit>,
    spot: Animatable<Offset, AnimationVector2D>,
    w: Float,
    h: Float,
    currentArea: State<CallChrome.Area>,
    corner: MutableState<CallChrome.Corner>,
    tucked: MutableState<Boolean>,
    scope: CoroutineScope,
) {
    detectDragGestures(
        onDragStart = {
            dragging.value = true
            touch.value()
        },
        onDragEnd = {
            settleSpotAt(spot, w, h, currentArea, corner, tucked, dragging)
        },
        onDragCancel = {
            settleSpotAt(spot, w, h, currentArea, corner, tucked, dragging)
        },
        onDrag = { change, offset -> onSelfViewDrag(scope, spot, change, offset) },
    )
}

/**
 * Applies one drag delta to the spot without waiting for it.
 */
private fun onSelfViewDrag(
    scope: CoroutineScope,
    spot: Animatable<Offset, AnimationVector2D>,
    change: PointerInputChange,
    offset: Offset,
) {
    // Consuming stops other pointer handlers from acting on this move.
    change.consume()
    // snapTo suspends, so it runs in scope; for example, spot (50, 80) plus offset (10, -5)
    // becomes (60, 75).
    scope.launch { spot.snapTo(spot.value + offset) }
}

/**
 * Ends a drag of the self-view: the corner (and whether it tucks away) is chosen from where it was
 * let go, and the drag flag clears, so the self-view's settle effect springs it there.
 */
private fun settleSpotAt(
    spot: Animatable<Offset, AnimationVector2D>,
    w: Float,
    h: Float,
    currentArea: State<CallChrome.Area>,
    corner: MutableState<CallChrome.Corner>,
    tucked: MutableState<Boolean>,
    dragging: MutableState<Boolean>,
) {
    val settle = CallChrome.settle(spot.value.x, spot.value.y, w, h, currentArea.value)
    corner.value = settle.corner
    tucked.value = settle.tucked
    // The flag drops only after corner and tucked hold the new choice, so settling aims at the new
    // corner.
    dragging.value = false
}
