package com.renvotro.midnightmessenger

import com.renvotro.midnightmessenger.model.Conversation

/** Content type shared by every row of the conversation list. */
class ItemsIndexedContentType(
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // Every row must be a Conversation, or this cast throws.
        val conversation = items[index] as Conversation
        return "conversation"
    }
}
