/*
 * Checks a decoded MMS against size, count and content limits and returns one message per broken
 * rule, so an empty list means the message passes.
 */
package com.renvotro.midnightmessenger.carrier

object IncomingDecodedMmsPolicy {
    const val MAX_TEXT_CHARS = 200_000
    const val MAX_ATTACHMENTS = 10
    const val MAX_PART_BYTES = 5_000_000
    const val MAX_TOTAL_BYTES = 10_000_000

    fun validate(message: DecodedMms): List<String> = buildList {
        if (message.sender.isBlank() || message.sender.length > 320) add("Sender is invalid")
        if ((message.subject?.length ?: 0) > 2_000) add("Subject is too long")
        if ((message.text?.length ?: 0) > MAX_TEXT_CHARS) add("Message text is too long")
        if (message.attachments.size > MAX_ATTACHMENTS) add("Too many MMS attachments")
        if (message.attachments.any { it.bytes.isEmpty() || it.bytes.size > MAX_PART_BYTES }) {
            add("An MMS attachment has an invalid size")
        }
        // Sizes are summed as Long so that adding many large attachments cannot overflow Int
        // before the comparison.
        if (message.attachments.sumOf { it.bytes.size.toLong() } > MAX_TOTAL_BYTES) {
            add("MMS attachments exceed the local safety limit")
        }
        if (message.attachments.any { it.mimeType.isBlank() || it.mimeType.length > 255 }) {
            add("An MMS attachment type is invalid")
        }
        // Whitespace-only text and subject count as missing, so a message needs real text, a
        // subject or at least one attachment.
        if (message.text.isNullOrBlank() && message.subject.isNullOrBlank() && message.attachments.isEmpty()) {
            add("MMS has no displayable content")
        }
    }
}
