package com.renvotro.midnightmessenger.signal

import android.content.Context

/** Drive the in-call sounds from the call state */
internal class CollectCallTones(private val app: Context) {
    suspend fun run() {
        // Suspends while the state is collected; each state goes to CallTones.
        SignalCalls.mutableState.collect(CallStateTonesCollector(app))
    }
}
