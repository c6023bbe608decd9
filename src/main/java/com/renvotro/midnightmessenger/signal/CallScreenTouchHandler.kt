package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.input.pointer.PointerInputScope

internal class CallScreenTouchHandler(private val lastTouch: MutableLongState) {
    /**
     * Returns only when the pointer input is cancelled, since the tracker loops forever.
     */
    suspend fun run(scope: PointerInputScope) {
        // Never consumes the event; every press anywhere stamps the touch time.
        scope.awaitPointerEventScope(CallScreenTouchTracker(lastTouch).run)
    }
}
