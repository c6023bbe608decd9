/*
 * Feeds SignalMessaging.callSignals into a CallSignalCollector, and run stays suspended while the
 * collection lasts.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context

/** Watch relayed call signals */
internal class CollectCallSignals(private val app: Context) {
    suspend fun run() {
        SignalMessaging.callSignals.collect(CallSignalCollector(app))
    }
}
