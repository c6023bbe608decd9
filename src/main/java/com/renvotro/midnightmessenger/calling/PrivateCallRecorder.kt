/*
 * Starts one app-wide collector that feeds every Signal call state into a PrivateCallTracker and
 * records each finished private call in CallRecents.
 */
package com.renvotro.midnightmessenger.calling

import com.renvotro.midnightmessenger.signal.SignalCalls
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object PrivateCallRecorder {
    private var started = false

    fun start() {
        // A second collector would record each call twice.
        if (started) return
        started = true
        val tracker = PrivateCallTracker()
        CoroutineScope(SupervisorJob() + Dispatchers.Main).launch {
            SignalCalls.state.collect { state ->
                val result = tracker.onState(state, System.currentTimeMillis())
                if (result != null) CallRecents.record(result)
            }
        }
    }
}
