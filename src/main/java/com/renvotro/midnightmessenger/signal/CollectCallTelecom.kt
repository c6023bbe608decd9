package com.renvotro.midnightmessenger.signal

import android.content.Context

/** Mirror the call state into the private telecom handling */
internal class CollectCallTelecom(private val app: Context) {
    suspend fun run() {
        // Suspends while the state is collected; each state goes to PrivateTelecom.
        SignalCalls.mutableState.collect(CallStateTelecomCollector(app))
    }
}
