package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.signalpilot.ChatEntry

class ItemContentTypeLookup(
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Every item must be a non-null ChatEntry, or the cast fails.
     */
    override operator fun invoke(i: Int): Any = ChatTimeline.contentType(items[i] as ChatEntry)
}
