/*
 * Hands each call state, null included, to CallTones.onState so the sounds follow it.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import kotlinx.coroutines.flow.FlowCollector

internal class CallStateTonesCollector(private val app: Context) : FlowCollector<CallState?> {
    override suspend fun emit(value: CallState?) {
        CallTones.onState(app, value)
    }
}
