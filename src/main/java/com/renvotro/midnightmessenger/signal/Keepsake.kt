package com.renvotro.midnightmessenger.signal

/**
 * A message that was kept in the keepsake book.
 *
 * toString() is redacted: a stray log line must never be able to spell out a
 * kept message.
 *
 * @property chat the chat the message was kept from; part of the entry
 *   identity together with [from] and [sentAt].
 */
data class Keepsake(
    val chat: String,
    val chatName: String,
    val from: String,
    val author: String,
    val text: String,
    val sentAt: Long,
    val keptAt: Long,
) {
    /** Identity of the entry within the book (used by remove). */
    val key: String get() = Keepsakes.key(chat, from, sentAt)

    /**
     * Overrides the data-class default, which would print every property, text included.
     */
    override fun toString(): String = "Keepsake(redacted)"
}
