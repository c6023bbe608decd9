/*
 * Copies each reaction event collected from a flow into Compose state, so the newest reaction
 * replaces the previous one.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class WatchFacesReactionCollector(private val reaction: MutableState<CallReactionEvent?>) :
    FlowCollector<CallReactionEvent> {
    override suspend fun emit(value: CallReactionEvent) {
        reaction.value = value
    }
}
