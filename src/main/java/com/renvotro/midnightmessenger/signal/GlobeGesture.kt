/*
 * Turns one pointer sequence into GlobeCamera moves: a single finger drags only after passing
 * touch slop, two fingers pinch-zoom and pan unless compact, and lifting every finger ends the
 * gesture by releasing the camera with the tracked flick velocity. Pixel deltas are divided by
 * motion.lastR, floored at 1, and vertical ones also scaled by 0.7 before reaching the camera.
 * Every event is followed by bump with the redraw state.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.unit.Velocity
import kotlin.math.max

/**
 * A classified pointer gesture on the globe.
 */
enum class GlobeGesture { TAP, DOUBLE_TAP, LONG_PRESS }

// One finger orbits the globe and a flick hands its velocity to the camera. Two fingers
// pinch and pan, unless compact.
internal suspend fun AwaitPointerEventScope.awaitGlobeGesture(
    camera: GlobeCamera,
    motion: GlobeMotion,
    compact: Boolean,
    reduced: Boolean,
    camBase: Long,
    bubble: MutableState<GlobeBubble?>,
    redraw: MutableIntState,
) {
    val first = awaitFirstDown(requireUnconsumed = false)
    // touchDown zeroes any fling speed and switches the camera to DRAGGING, so a fling or fly
    // stops as soon as a finger lands.
    camera.touchDown(camNow(camBase))
    bubble.value = null
    val tracker = VelocityTracker()
    tracker.addPosition(first.uptimeMillis, first.position)
    var travelled = Offset.Zero
    // Single-finger travel is summed against this slop; below it no drag is applied, so a tap
    // leaves the globe still.
    val slop = viewConfiguration.touchSlop
    var moving = false
    var pinched = false
    while (true) {
        val event = awaitPointerEvent()
        val down = event.changes.filter { it.pressed }
        if (down.isNotEmpty()) {
            // For example, lastR of 300 turns a 30 px move into 0.1 rad of yaw.
            val scale = 1f / max(1f, motion.lastR)
            if (down.size >= 2 && !compact) {
                // A pinch.
                val zoom = event.calculateZoom()
                camera.pinch(zoom, camNow(camBase))
                val pan = event.calculatePan()
                camera.drag(pan.x * scale, pan.y * scale * 0.7f, camNow(camBase))
                event.changes.forEach { it.consume() }
                // Clearing the tracker keeps pinch motion out of any later velocity.
                tracker.resetTracking()
                pinched = true
                moving = true   // no flick on a pinch
            } else {
                val c = down.first()
                val delta = c.positionChange()
                travelled += delta
                if (!moving && travelled.getDistance() > slop) moving = true
                // The change is consumed only once moving, so sub-slop motion stays unconsumed.
                if (moving) { camera.drag(delta.x * scale, delta.y * scale * 0.7f, camNow(camBase)); c.consume() }
                tracker.addPosition(c.uptimeMillis, c.position)
            }
            bump(reduced, redraw)
        } else {
            // All fingers up: release with the flick velocity, none after a pinch or a tap.
            val scale = 1f / max(1f, motion.lastR)
            // A zero velocity, or reduced motion turning inertia off, makes release settle
            // straight to IDLE.
            val v = if (moving && !pinched) tracker.calculateVelocity() else Velocity.Zero
            camera.release(v.x * scale, v.y * scale * 0.7f, camNow(camBase), !reduced)
            bump(reduced, redraw)
            return
        }
    }
}
