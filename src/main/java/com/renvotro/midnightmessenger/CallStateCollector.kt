/*
 * Reacts to every emitted call state by calling MainActivity.updatePip.
 */
package com.renvotro.midnightmessenger

import com.renvotro.midnightmessenger.signal.CallState

import kotlinx.coroutines.flow.FlowCollector

internal class CallStateCollector(
    private val activity: MainActivity,
) : FlowCollector<CallState?> {
    /**
     * The value, null included, is never read, so every emission triggers the same update.
     */
    override suspend fun emit(value: CallState?) {
        activity.updatePip()
    }
}
