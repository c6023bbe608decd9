package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.signalpilot.ChatEntry

// Maps a grid index to the content type of the entry at that position.
private class ChatMediaGalleryContentTypeLambda(
    private val contentType: (ChatEntry) -> Any,
    private val items: List<ChatEntry>,
) : (Int) -> Any {
    /**
     * An index outside items throws; the grid must pass positions from this list.
     */
    override fun invoke(index: Int): Any {
        return contentType(items[index])
    }
}
