package com.renvotro.midnightmessenger

import com.renvotro.midnightmessenger.model.Conversation
import kotlinx.coroutines.flow.FlowCollector

/**
 * Records an inbox load failure in the activity's startup timings.
 */
internal class MainActivityOnCreateInboxFailedHandler(
    private val activity: MainActivity,
) : suspend (FlowCollector<List<Conversation>>, Throwable) -> Unit {
    override suspend fun invoke(collector: FlowCollector<List<Conversation>>, error: Throwable) {
        // The failure is only timed. Nothing is sent to the collector and nothing is rethrown
        // here.
        activity.startupTimings.inboxFailed()
    }
}
