package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.renvotro.midnightmessenger.ui.AppHaptic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/** The drag-to-reorder gesture on a pinned chat. */
internal class PinReorderDragHandler(
    private val id: String,
    private val haptic: (AppHaptic) -> Unit,
    draggingState: MutableState<String?>,
    private val orderState: MutableState<List<String>>,
    dragFromState: MutableState<Int>,
    dragYState: MutableState<Float>,
    private val scope: CoroutineScope,
    private val saving: Mutex,
    private val context: Context,
    rowPxState: MutableState<Float>,
) : PointerInputEventHandler {
    /**
     * dragFrom is the row's index when the drag began, and dragY is the total travel since then.
     * Both are reset on every drag start.
     */
    private var dragging by draggingState
    private var order by orderState
    private var dragFrom by dragFromState
    private var dragY by dragYState
    private val rowPx by rowPxState

    override suspend fun PointerInputScope.invoke() {
        // End and cancel both save only when the row's index differs from dragFrom, so a drag that
        // returns to its start slot writes nothing.
        detectDragGesturesAfterLongPress(
            onDragStart = {
                dragging = id
                dragFrom = order.indexOf(id)
                dragY = 0f
                haptic(AppHaptic.LONG_PRESS)
            },
            onDragEnd = {
                if (order.indexOf(id) != dragFrom) savePinOrder(scope, orderState, saving, context, id)
                dragging = null
                dragY = 0f
            },
            onDragCancel = {
                if (order.indexOf(id) != dragFrom) savePinOrder(scope, orderState, saving, context, id)
                dragging = null
                dragY = 0f
            },
            onDrag = { change, drag ->
                change.consume()
                dragY += drag.y
                val from = order.indexOf(id)
                val target = PinReorder.slot(dragFrom, dragY, rowPx, order.size)
                if (target != from) {
                    // The target slot is worked out from the start index plus the total travel,
                    // not step by step, so the row cannot drift from the pointer. From the current
                    // index, it moves straight to that slot.
                    order = PinReorder.move(order, from, target)
                    // Fires once per slot change, not on every move event.
                    haptic(AppHaptic.SELECT)
                }
            },
        )
    }
}
