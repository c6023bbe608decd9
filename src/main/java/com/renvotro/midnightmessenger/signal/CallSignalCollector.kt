/*
 * Forwards each relayed call signal to SignalCalls.onSignal with its peer account, call payload
 * and relay receive time.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.signalpilot.CallSignal
import kotlinx.coroutines.flow.FlowCollector

internal class CallSignalCollector(private val app: Context) : FlowCollector<CallSignal> {
    override suspend fun emit(value: CallSignal) {
        SignalCalls.onSignal(app, value.peerAccountId, value.call, value.relayReceivedAt)
    }
}
