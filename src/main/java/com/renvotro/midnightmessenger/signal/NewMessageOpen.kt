package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.signalpilot.ChatEntry

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Requests to open a chat from the "new message" entry point.
 */
object NewMessageOpen {
    /** Pending open request: the chat key and the time it was asked for. */
    private val mutable = MutableStateFlow<Pair<String, Long>?>(null)
    val request: StateFlow<Pair<String, Long>?> = mutable

    /** Intent action that opens the new-message flow. */
    const val ACTION: String = "com.example.midnightmessenger.OPEN_NEW_MESSAGE"
    /** Typed extra carrying the opened chat key. */
    const val EXTRA_CHAT: String = "chat"

    /**
     * The chat key for an entry: groups get a "group:" prefix, direct chats use the
     * peer's account id.
     */
    fun keyOf(entry: ChatEntry): String? = entry.groupId?.let { "group:$it" } ?: entry.peerAccountId

    fun valid(key: String?): Boolean {
        val id = key?.removePrefix("group:") ?: return false
        // An id must be 1 to 80 characters of letters, digits, '-', '_' or '.'. A bare "group:"
        // leaves an empty id and fails.
        return id.isNotEmpty() && id.length <= 80 && id.all {
            it.isLetterOrDigit() || it == '-' || it == '_' || it == '.'
        }
    }

    fun open(key: String) {
        // Invalid keys are dropped silently. The nanoTime stamp makes a repeat open of the same
        // key a new value, so StateFlow still emits it.
        if (valid(key)) mutable.value = key to System.nanoTime()
    }

    /**
     * Clear the request once handled so it does not reopen on the next collection.
     */
    fun consume() { mutable.value = null }
}
