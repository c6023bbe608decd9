package com.renvotro.midnightmessenger.signal

import android.os.SystemClock
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType

// Stamps the touch time of each press on the Initial pass, before children get to consume it.
internal class CallScreenTouchTracker(private val lastTouch: MutableLongState) {
    val run: suspend AwaitPointerEventScope.() -> Unit = {
        while (true) {
            // Nothing here consumes the event, so children still get every press.
            val event = awaitPointerEvent(PointerEventPass.Initial)
            if (event.type == PointerEventType.Press) {
                // Uptime clock, so any check against this stamp must also read
                // SystemClock.uptimeMillis().
                lastTouch.longValue = SystemClock.uptimeMillis()
            }
        }
    }
}
