package com.renvotro.midnightmessenger.signal

/**
 * Which chats have already shown the send note this session. Held in process memory
 * only, so it resets when the process restarts.
 */
object QuietSendNotes {
    private val shown = HashSet<String>()

    @Synchronized
    fun wasShown(chat: String): Boolean = chat in shown

    @Synchronized
    fun markShown(chat: String) {
        shown += chat
    }

    @Synchronized
    internal fun clear() = shown.clear()
}
