/*
 * Tracks a long-press drag on one pinned chat row and reorders the shared visible pin list as the
 * drag moves. When the drag ends or is cancelled, the order is saved only if the row's index
 * differs from where the drag started. savePinOrder captures the shown order at that moment. It
 * then reads the stored list on IO and rewrites it under a mutex. ChatPins keeps that list as
 * newline-joined keys in private shared preferences.
 */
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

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
     * These delegate to the passed MutableState objects, so every write here is seen by whoever
     * owns and reads that state.
     */
    private var dragging by draggingState
    private var order by orderState
    private var dragFrom by dragFromState
    private var dragY by dragYState
    private val rowPx by rowPxState

    override suspend fun PointerInputScope.invoke() {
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
                    // The target slot is computed from the start index and the total drag
                    // distance. The list is rebuilt only when that slot differs from the row's
                    // current index, so each slot change gives one SELECT haptic.
                    order = PinReorder.move(order, from, target)
                    haptic(AppHaptic.SELECT)
                }
            },
        )
    }
}

/** The pinned chats' stored order (chat keys, first shown first), kept in plain preferences. */
internal object ChatPins {
    private const val PREFS = "signal_chat_pins"
    private const val KEY = "order"

    /**
     * A missing key gives an empty list, and blank segments are dropped.
     */
    fun order(context: Context): List<String> =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
            ?.split('\n')?.filter { it.isNotEmpty() } ?: emptyList()

    fun save(context: Context, order: List<String>) {
        // Duplicate keys are removed, keeping the first occurrence. commit writes synchronously,
        // which is why savePinOrder calls this on Dispatchers.IO.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY, order.distinct().joinToString("\n")).commit()
    }
}

/**
 * Stores the dropped pin's new place: the visible order in [orderState] is translated back to the
 * stored list (which may hold pins the view hides) with [PinReorder.storedMove]. Saves one at a
 * time under [saving].
 */
internal fun savePinOrder(
    scope: CoroutineScope,
    orderState: MutableState<List<String>>,
    saving: Mutex,
    context: Context,
    id: String,
) {
    // The order is read before launching, so the save uses the order at drop time even if the
    // state changes before the coroutine runs.
    val shown = orderState.value
    scope.launch {
        // Holding the mutex stops two drops from interleaving their read-modify-write of the
        // stored list.
        saving.withLock {
            withContext(Dispatchers.IO) {
                val stored = ChatPins.order(context)
                // If the id is unknown, the shown pins are written first, followed by stored pins
                // the view hides. For example, stored [a,b] and shown [c,a] save [c,a,b].
                if (id !in stored) {
                    ChatPins.save(context, shown + stored.filter { it !in shown })
                    return@withContext
                }
                val offset = PinReorder.storedMove(stored, shown, id)
                // A zero offset means the stored position already matches, so nothing is written.
                if (offset != 0) {
                    val from = stored.indexOf(id)
                    ChatPins.save(context, PinReorder.move(stored, from, from + offset))
                }
            }
        }
    }
}
