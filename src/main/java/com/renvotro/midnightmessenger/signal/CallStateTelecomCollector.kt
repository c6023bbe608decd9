/*
 * Passes every call state emission, null included, on to PrivateTelecom.onState with the stored
 * context.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.calling.PrivateTelecom
import kotlinx.coroutines.flow.FlowCollector

internal class CallStateTelecomCollector(private val app: Context) : FlowCollector<CallState?> {
    override suspend fun emit(value: CallState?) {
        PrivateTelecom.onState(app, value)
    }
}
