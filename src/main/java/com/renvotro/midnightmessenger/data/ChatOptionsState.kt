package com.renvotro.midnightmessenger.data

/**
 * The chat-options table keyed by conversation id. [ready] is set once the table has been
 * loaded; [failed] marks a failed load or save.
 */
data class ChatOptionsState(
    val ready: Boolean = false,
    val failed: Boolean = false,
    val entries: Map<String, ChatOptions> = emptyMap()
) {
    /** Shows only the entry count; the map's keys and values are left out. */
    override fun toString(): String = "ChatOptionsState(ready=$ready, failed=$failed," +
        " count=${entries.size})"
}
