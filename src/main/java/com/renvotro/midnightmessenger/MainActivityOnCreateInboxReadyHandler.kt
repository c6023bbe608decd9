package com.renvotro.midnightmessenger

import com.renvotro.midnightmessenger.model.Conversation

/**
 * Marks the inbox as ready in the activity's startup timings.
 */
internal class MainActivityOnCreateInboxReadyHandler(
    private val activity: MainActivity,
) : suspend (List<Conversation>) -> Unit {
    override suspend fun invoke(
        firstRows: List<Conversation>,
    ) {
        // Only the arrival is timed; what the first rows contain does not affect the record.
        activity.startupTimings.inboxReady()
    }
}
