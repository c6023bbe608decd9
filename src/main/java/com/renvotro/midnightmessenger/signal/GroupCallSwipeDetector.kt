/*
 * Watches every pointer event in the Initial pass and turns a mostly horizontal move of the
 * centroid of two or more pressed fingers past threshold into a CallLayout swipe, consuming those
 * changes.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import kotlin.math.abs

internal suspend fun AwaitPointerEventScope.detectGroupSwipe(
    threshold: Float,
    context: Context,
) {
    var startX = 0.0
    var startY = 0.0
    var hasStart = false

    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        val pressed = event.changes.filter { it.pressed }
        if (pressed.size < 2) {
            // Fewer than two fingers: wait for a fresh two-finger baseline.
            hasStart = false
            continue
        }
        val avgX = pressed.map { it.position.x }.average()
        val avgY = pressed.map { it.position.y }.average()

        // The first event with two fingers only records the baseline centroid, and movement is
        // measured from it.
        if (!hasStart) {
            startX = avgX
            startY = avgY
            hasStart = true
            continue
        }

        val dx = avgX - startX
        val dy = avgY - startY
        // Example: with threshold 100, a centroid move of dx 120, dy 40 fires, while dx 120, dy
        // 130 does not.
        if (abs(dx) > threshold && abs(dx) > abs(dy)) {
            pressed.forEach { it.consume() }
            CallLayout.swipe(context)
            // Dropping the baseline makes the next event start a new measurement, so one long drag
            // fires again only after another threshold's worth of travel.
            hasStart = false
        }
    }
}
