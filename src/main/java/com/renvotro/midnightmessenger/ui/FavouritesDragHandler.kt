/*
 * Handles a long-press-then-drag gesture on one favourites item and turns the horizontal drag
 * distance into a reorder. While dragging, it writes the item's key and the running horizontal
 * offset into Compose state owned by the caller, so other UI can read them as the finger moves. On
 * release it rounds the offset to whole slots of width step, clamps the result to the list, and
 * calls onMove only when the position actually changes. Cancel clears the same state without
 * moving anything.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.roundToInt

internal class FavouritesDragHandler(
    private val key: String,
    private val haptics: (AppHaptic) -> Unit,
    private val dragging: MutableState<String?>,
    private val dragDx: MutableFloatState,
    private val currentIndex: State<Int>,
    private val lastTarget: MutableIntState,
    private val step: Float,
    private val onMove: (String, Int) -> Unit,
    private val lookup: String,
    private val currentCount: State<Int>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Drag callbacks begin only after a long press, so a plain tap or scroll never starts a
        // reorder. For example, with currentIndex 2, step 80 and a total drag of -170, -170/80 is
        // -2.125, which rounds to -2, giving slot 0. A drag far past either end is clamped to 0 or
        // currentCount - 1.
        detectDragGesturesAfterLongPress(
            onDragStart = { _ ->
                dragging.value = key
                dragDx.floatValue = 0f
                lastTarget.intValue = currentIndex.value
                haptics(AppHaptic.LONG_PRESS)
            },
            onDragEnd = {
                // Convert the horizontal drag distance into a slot offset from the current position.
                val target = (currentIndex.value + (dragDx.floatValue / step).roundToInt())
                    .coerceIn(0, currentCount.value - 1)
                if (target != currentIndex.value) onMove(lookup, target)
                dragging.value = null
                dragDx.floatValue = 0f
            },
            onDragCancel = {
                dragging.value = null
                dragDx.floatValue = 0f
            },
            onDrag = { change, offset ->
                change.consume()
                dragDx.floatValue = dragDx.floatValue + offset.x
            },
        )
    }
}
