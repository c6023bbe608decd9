package com.renvotro.midnightmessenger.signal

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.unit.Density
import com.renvotro.midnightmessenger.ui.AppHaptic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * One self-contained horizontal-swipe gesture for a chat row. Claims only deliberate
 * horizontal motion; vertical drift releases so the list scrolls. Snapping open, closed or
 * back is done by [settleSwipe].
 */
internal class SwipeGestureHandler(
    private val offset: Animatable<Float, AnimationVector1D>,
    private val buttonPx: Float,
    private val rtl: Boolean,
    private val slopPx: Float,
    private val rowId: String,
    private val leading: List<SwipeAction>,
    private val trailing: List<SwipeAction>,
    private val scope: CoroutineScope,
    private val haptic: (AppHaptic) -> Unit,
    private val density: Density,
    private val widthPx: MutableState<Int>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // With requireUnconsumed = false, the gesture starts even if another handler already
            // consumed the down.
            val down = awaitFirstDown(requireUnconsumed = false)
            val velocity = VelocityTracker().apply { addPosition(down.uptimeMillis, down.position) }
            // Offset tracked locally, since the launched snapTo calls may lag behind the pointer.
            var currentOffset = offset.value
            // This is the full-swipe threshold: the larger of half the row width or 2.2 buttons.
            // For example, width 1000 and button 200 give max(500, 440) = 500.
            val leadThreshold = max(widthPx.value * 0.50f, buttonPx * 2.2f)
            // Starts from the current offset, so a row already past the threshold does not buzz at
            // once.
            var lastLeadingActive = abs(offset.value) >= leadThreshold

            var horiz = 0f
            var vert = 0f
            var engaged = false

            // Follow the pointer that went down; the gesture ends once it is released.
            var event = awaitPointerEvent()
            // The loop ends when the first pointer is lifted or drops out of the event.
            while (event.changes.firstOrNull { it.id == down.id }?.pressed == true) {
                val change = event.changes.first { it.id == down.id }
                val raw = change.positionChange()
                val dx = if (rtl) -raw.x else raw.x
                if (!engaged) {
                    // Commit only to a deliberate drag: passed the slop AND clearly more horizontal
                    // than vertical. If vertical motion passes the slop first, release and let the
                    // list scroll; never swallow a normal vertical scroll.
                    horiz += dx
                    vert += raw.y
                    // With slop 20, horiz 30 and vert 14 engage. Vert 16 would not, since 30 < 32.
                    if (abs(horiz) > slopPx && abs(horiz) >= 2f * abs(vert)) {
                        ChatSwipeOpen.openId = rowId
                        engaged = true
                    } else if (abs(vert) > slopPx) {
                        if (ChatSwipeOpen.openId != null) ChatSwipeOpen.openId = null
                        break
                    }
                }
                if (engaged) {
                    change.consume() // stop the list scrolling this row once it's our drag
                    velocity.addPosition(change.uptimeMillis, change.position)
                    currentOffset += dx
                    // A side with no actions cannot move past 0. Otherwise the offset is capped at
                    // 90% of the width, e.g. [-900, 900] for width 1000.
                    val newValue = currentOffset.coerceIn(trailing.isEmpty().let { if (it) 0f else -widthPx.value * 0.9f }, if (leading.isEmpty()) 0f else widthPx.value * 0.9f)
                    scope.launch { offset.snapTo(newValue) }
                    // Haptic only on crossing into the threshold, not when backing out.
                    val pastThresh = abs(newValue) >= leadThreshold
                    if (pastThresh != lastLeadingActive) {
                        if (pastThresh) haptic(AppHaptic.SELECT)
                        lastLeadingActive = pastThresh
                    }
                }
                event = awaitPointerEvent()
            }

            if (engaged) {
                // Velocity is in dp per second, negated in RTL so its sign matches dx.
                val dpv = velocity.calculateVelocity().x / this@SwipeGestureHandler.density.density * (if (rtl) -1 else 1)
                val lastValue = offset.value
                // The offset's sign picks the side. Zero picks trailing.
                val actions = if (lastValue > 0) leading else trailing
                // The open width is one button per action. Two 200px actions give 400, so the row
                // snaps open past 200 or on a fling over 1000.
                val animSpecWidth = buttonPx * actions.size
                // Past the threshold the first action runs; otherwise snap open or closed by
                // distance and release speed.
                when {
                    abs(lastValue) >= leadThreshold && actions.isNotEmpty() -> { settleSwipe(scope, rowId, offset, 0f); actions.first().run() }
                    lastValue > 0 && (lastValue >= animSpecWidth * .5f || dpv > 1_000f) -> settleSwipe(scope, rowId, offset, animSpecWidth)
                    lastValue < 0 && (-lastValue >= animSpecWidth * .5f || dpv < -1_000f) -> settleSwipe(scope, rowId, offset, -animSpecWidth)
                    else -> settleSwipe(scope, rowId, offset, 0f)
                }
            } else if (offset.value != 0f) {
                // A tap or vertical scroll closes a row left partly open.
                settleSwipe(scope, rowId, offset, 0f)
            }
        }
    }
}

/** The chat row left swiped open, by id (null: none), so a host can close the others. */
internal object SwipeRows {
    val open = MutableStateFlow<String?>(null)
}

/** Animates the row's [offset] to [target] (0 closes it) and records whether [rowId] stays open. */
internal fun settleSwipe(
    scope: CoroutineScope,
    rowId: String,
    offset: Animatable<Float, AnimationVector1D>,
    target: Float,
) {
    SwipeRows.open.value = if (target != 0f) rowId else SwipeRows.open.value.takeIf { it != rowId }
    scope.launch { offset.animateTo(target) }
}
