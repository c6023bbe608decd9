/*
 * Tracks a horizontal drag on one favourites cell through shared state. Start records this cell's
 * index and zeroes the offset, each move adds its x movement, and end or cancel resets dragging to
 * -1 and the offset to 0.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.signalpilot.CallReactionSet
import kotlin.math.roundToInt

/** Drag-to-reorder for a favourites cell; on release the item moves by the number of whole cells dragged and the new order is saved. */
internal suspend fun PointerInputScope.favouritesDragGestures(
    fromIndex: Int,
    dragging: MutableState<Int>,
    dragX: MutableState<Float>,
    density: Density,
    context: Context,
    favourites: List<String>,
    cellDp: Float,
) {
    detectDragGestures(
        onDragStart = { _ ->
            dragging.value = fromIndex
            dragX.value = 0f
        },
        onDragEnd = {
            val cellPx = with(density) { cellDp.dp.toPx() }
            val delta = (dragX.value / cellPx).roundToInt()
            if (delta != 0) {
                // The offset is rounded to whole cells: 130 px with 48 px cells gives 2.7, so 3,
                // and the item moves to fromIndex + 3. Less than half a cell saves nothing.
                ReactionFavourites.set(
                    context,
                    CallReactionSet.move(favourites, fromIndex, fromIndex + delta),
                )
            }
            dragging.value = -1
            dragX.value = 0f
        },
        onDragCancel = {
            dragging.value = -1
            dragX.value = 0f
        },
        onDrag = { change, amount ->
            change.consume()
            dragX.value += amount.x
        },
    )
}
