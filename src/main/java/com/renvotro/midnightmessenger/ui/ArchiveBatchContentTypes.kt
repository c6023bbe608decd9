/*
 * Maps a lazy list index to the content type of the conversation at that index in items.
 */
package com.renvotro.midnightmessenger.ui

import com.renvotro.midnightmessenger.model.Conversation

class ArchiveBatchContentTypes(
    private val contentType: (Conversation) -> Any?,
    private val items: List<Conversation>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
