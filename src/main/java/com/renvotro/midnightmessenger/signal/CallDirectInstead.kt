/*
 * Reconnects the current call through SignalCalls.connect, using its call id and video flag, the
 * given key, the application context and true.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context

/** Continue the call directly instead. */
internal class CallDirectInstead(
    private val context: Context,
    private val gen: Long,
    private val current: CallState,
    private val key: ByteArray
) {
    suspend fun run() {
        val app = context.applicationContext
        SignalCalls.connect(app, gen, current.callId, key, current.video, true)
    }
}
