/*
 * Tracks one press on a call row: it decides from the accumulated movement whether the drag is
 * horizontal, moves the row offset with the finger, and on release springs the row back and may
 * fire the call or delete callback.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun AwaitPointerEventScope.callSwipeRowPointerLoop(
    rtl: Boolean, slop: Float, offset: Animatable<Float, AnimationVector1D>,
    scope: CoroutineScope, haptic: (AppHaptic) -> Unit, widthPx: MutableIntState,
    onCallRef: State<() -> Unit>, onDeleteRef: State<() -> Unit>,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    var totalX = 0f; var totalY = 0f; var horizontal = false; var wasPast = false
    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull { it.id == down.id }
        if (change == null || !change.pressed) break
        // Negating dx under RTL keeps a positive offset, and so the call action, tied to the
        // mirrored swipe direction.
        var dx = change.positionChange().x; if (rtl) dx = -dx
        if (!horizontal) {
            totalX += dx; totalY += change.positionChange().y
            // With slop 10, totals of 12 and 5 lock the drag as horizontal; 12 and 7 fail the 2:1
            // test and keep waiting, and a vertical total past 10 ends the loop without consuming
            // anything.
            if (kotlin.math.abs(totalX) > slop && kotlin.math.abs(totalX) >= 2f * kotlin.math.abs(totalY)) horizontal = true
            else if (kotlin.math.abs(totalY) > slop) break
        }
        if (horizontal) {
            change.consume()
            // Drag is clamped to 90% of the row width either way
            val next = (offset.value + dx).coerceIn(-0.9f * widthPx.intValue, 0.9f * widthPx.intValue)
            scope.launch { offset.snapTo(next) }
            // Past 40% of the width the swipe counts as an action
            val past = kotlin.math.abs(next) >= 0.4f * widthPx.intValue
            // wasPast makes the haptic fire once per crossing of the threshold, not on every event
            // beyond it.
            if (past && !wasPast) haptic(AppHaptic.SELECT)
            wasPast = past
        }
    }
    if (horizontal) {
        // With a width of 1000, a release at -450 passes 400 and triggers delete.
        val released = offset.value
        scope.launch { offset.animateTo(0f, spring(stiffness = 400f)) }   // spring-back
        if (kotlin.math.abs(released) >= 0.4f * widthPx.intValue) {
            if (released > 0) onCallRef.value() else onDeleteRef.value()
        }
    }
}
