package com.renvotro.midnightmessenger.notifications

/**
 * A pointer to one message, what a reminder needs in order to find that message again.
 */
data class ReminderMessageRef(
    val at: Long,
    val outgoing: Boolean,
    val author: String?,
)
