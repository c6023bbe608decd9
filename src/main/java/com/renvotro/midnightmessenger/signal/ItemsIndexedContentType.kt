package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.signalpilot.ChatEntry

/** Maps a row index to the content type of the chat entry at that index. */
class ItemsIndexedContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Every item must be a ChatEntry; null or other types throw.
     */
    override fun invoke(index: Int): Any? = ChatTimeline.contentType(items[index] as ChatEntry)
}
