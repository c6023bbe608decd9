package com.renvotro.midnightmessenger

import com.renvotro.midnightmessenger.data.ChatDrafts

/** Runs the draft presence inspection for the given draft ids. */
suspend fun inspectDraftPresence(drafts: ChatDrafts, draftIds: List<String>) {
    // The id list is passed on as given, with no filtering or deduplication here.
    drafts.presence.inspect(draftIds)
}
