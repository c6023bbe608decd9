package com.renvotro.midnightmessenger

import com.renvotro.midnightmessenger.model.Conversation

/**
 * The detail pane. Identifies what it is showing by the conversation or
 * peer it shows.
 */
internal data class ChatPane(
    val peer: String?,
    val conversation: Conversation?,
) {
    val key: String
        get() = when {
            // Peer wins when both are set; with neither set, the key is "list".
            peer != null -> "signal:$peer"
            conversation != null -> "text:${conversation.id}"
            else -> "list"
        }
}
