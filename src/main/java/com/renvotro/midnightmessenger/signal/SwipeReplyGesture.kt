/*
 * Handles pointer input for swipe-to-reply on a message. Each gesture follows the first finger and
 * adds up its movement until it decides whether to take the drag. After that, horizontal movement
 * becomes a clamped pull that is snapped onto the shared Animatable through the given scope. On
 * release, a taken gesture may call the current reply callback and then brings the offset back to
 * zero.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChange
import com.renvotro.midnightmessenger.ui.AppHaptic
import com.renvotro.midnightmessenger.ui.Motion
import com.renvotro.midnightmessenger.ui.UxPass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.hypot

/**
 * Swipe-to-reply gesture on a message.
 *
 * The pull is reported with slight resistance, and crossing the threshold
 * fires one haptic tick. The gesture is only taken once the drag passes the
 * touch slop, is horizontal enough and points toward the reply direction;
 * otherwise events are left unconsumed so vertical scrolls pass through.
 */
internal class SwipeReplyGesture(
    private val rtl: Boolean,
    private val maxPull: Float,
    private val scope: CoroutineScope,
    private val trigger: Float,
    private val haptics: (AppHaptic) -> Unit,
    private val offset: Animatable<Float, AnimationVector1D>,
    private val replyState: State<() -> Unit>,
    private val reduced: Boolean,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // Passing requireUnconsumed = false lets a down that a child has already consumed
            // still start tracking.
            val down = awaitFirstDown(requireUnconsumed = false)
            val slop = viewConfiguration.touchSlop
            // Sums movement only until the gesture is taken, to test it against touch slop and
            // direction.
            var accum = Offset.Zero
            var pull = 0f
            var committed = false
            // Records whether pull was at or past trigger after the previous event.
            var armed = false
            while (true) {
                val event = awaitPointerEvent()
                val change =
                    event.changes.firstOrNull { it.id == down.id } ?: break
                if (!change.pressed) break
                val delta = change.positionChange()
                if (!committed) {
                    // If another handler claimed the move first, this gesture gives it up.
                    if (change.isConsumed) break
                    accum += delta
                    // Below slop the loop skips consume(), so a scroll can still claim these
                    // events.
                    if (hypot(accum.x, accum.y) < slop) continue
                    if (!UxPass.SwipeReply.horizontalEnough(accum.x, accum.y)) break
                    if (UxPass.SwipeReply.towardReply(accum.x, rtl) <= 0f) break
                    committed = true
                }
                val towardReplyDelta =
                    UxPass.SwipeReply.towardReply(delta.x, rtl) -
                        UxPass.SwipeReply.towardReply(-delta.x, rtl)
                // Each toward-reply step counts at 0.6; for example, 10 px raises pull by 6,
                // always within 0 to maxPull.
                pull = (pull + towardReplyDelta * 0.6f).coerceIn(0f, maxPull)
                change.consume()
                // Launching the snap means the event loop does not wait for the offset update.
                scope.launch { offset.snapTo(pull) }
                val triggered = pull >= trigger
                // Ticks only when pull crosses up to trigger; falling back below it re-arms the
                // tick.
                if (triggered && !armed) haptics(AppHaptic.SELECT)
                armed = triggered
            }
            if (committed) {
                // Reads replyState at release so the latest callback runs.
                if (armed) replyState.value()
                scope.launch {
                    // With reduced motion, the offset resets at once instead of animating.
                    if (reduced) {
                        offset.snapTo(0f)
                    } else {
                        offset.animateTo(0f, Motion.pop(false))
                    }
                }
            }
        }
    }
}
