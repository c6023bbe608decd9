/*
 * Models one saved reminder as an immutable value whose ids pass ReminderCodec.validId when it is
 * built. Its status decides whether the reminder still needs the user.
 */
package com.renvotro.midnightmessenger.notifications

/**
 * One saved reminder. [message] is a pointer back to the message, never the
 * message itself.
 */
data class Reminder(
    val id: String,
    val chatId: String,
    val group: Boolean,
    val message: ReminderMessageRef?,
    val dueAt: Long,
    val createdAt: Long,
    val status: ReminderStatus = ReminderStatus.UPCOMING,
    val firedAt: Long = 0L,
    /** Due while Quiet Hours was active. */
    val heldQuietly: Boolean = false,
) {
    init {
        require(ReminderCodec.validId(id) && ReminderCodec.validId(chatId))
        // A null message, or a message with no author, skips this check. Only an author that is
        // present must pass validId.
        require(message == null || message.author == null || ReminderCodec.validId(message.author))
    }

    /** Still waiting on the user. */
    val pending: Boolean get() = status != ReminderStatus.DONE
}
