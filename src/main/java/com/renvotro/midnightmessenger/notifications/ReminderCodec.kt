package com.renvotro.midnightmessenger.notifications

import java.util.Base64

/**
 * Text form of a [ReminderBook]: a header line, then one comma-separated line per reminder,
 * with its strings in URL-safe Base64.
 */
object ReminderCodec {
    /**
     * decode requires this exact first line, so changing it makes all previously written text
     * unreadable.
     */
    private const val HEADER = "midnight-reminders-v1"

    /** Longest encoded text [decode] accepts. */
    const val MAX_ENCODED = 512 * 1024

    fun encode(book: ReminderBook): String {
        val lines = ArrayList<String>()
        lines += HEADER

        // Field order must match the indices in parse: message fields come last here, though they
        // come earlier in the constructor.
        book.reminders.forEach { r ->
            lines += listOf(
                "r",
                r.id.b64(),
                r.chatId.b64(),
                r.group.flag(),
                r.dueAt,
                r.createdAt,
                r.status.name,
                r.firedAt,
                r.heldQuietly.flag(),
                r.message?.at ?: "-",
                r.message?.outgoing?.flag() ?: "-",
                r.message?.author?.b64() ?: "-",
            ).joinToString(",")
        }

        return lines.joinToString("\n")
    }

    /**
     * Read a reminder list back; lines which do not parse are skipped.
     *
     * Lenient rather than all-or-nothing: one corrupt reminder must not cost the rest.
     */
    fun decode(value: String): ReminderBook {
        // A text that is too long or has the wrong header throws for the whole input, unlike
        // single bad lines.
        require(value.length <= MAX_ENCODED)
        val lines = value.split('\n')
        require(lines.firstOrNull() == HEADER)

        val seen = HashSet<String>()
        // Bad Base64, numbers, status names or field counts drop only their own line. For a
        // repeated id the first copy wins, and the cap applies after duplicates are removed.
        val reminders = lines.drop(1).mapNotNull { line -> runCatching { parse(line) }.getOrNull() }
            .filter { seen.add(it.id) }
            .take(ReminderBook.MAX_REMINDERS)

        return ReminderBook(reminders)
    }

    private fun parse(line: String): Reminder {
        val p = line.split(',')
        // Strings are URL-safe Base64 and the other fields are numbers, names or flags, so none
        // can contain a comma.
        require(p.size == 12 && p[0] == "r")
        val msgAt = if (p[9] == "-") null else p[9]
        return Reminder(
            id = p[1].unb64(),
            chatId = p[2].unb64(),
            group = p[3] == "1",
            message = msgAt?.let {
                val at = it.toLong()
                // Any value other than "1" reads as false.
                val outgoing = p[10] == "1"
                val author = if (p[11] == "-") null else p[11].unb64()
                ReminderMessageRef(at, outgoing, author)
            },
            dueAt = p[4].toLong(),
            createdAt = p[5].toLong(),
            status = ReminderStatus.valueOf(p[6]),
            firedAt = p[7].toLong(),
            heldQuietly = p[8] == "1",
        )
    }

    /** Bounds for an id: not blank and at most 256 characters. */
    fun validId(id: String): Boolean = id.isNotBlank() && id.length <= 256

    private fun Boolean.flag() = if (this) "1" else "0"
    /**
     * Padding is left off. The URL decoder accepts unpadded input.
     */
    private fun String.b64(): String = Base64.getUrlEncoder().withoutPadding().encodeToString(toByteArray(Charsets.UTF_8))
    private fun String.unb64(): String = String(Base64.getUrlDecoder().decode(this), Charsets.UTF_8)
}
