package com.renvotro.midnightmessenger.signalpilot

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.max

// The client half of in-app reporting: the report text is composed on the user's device.
object SafetyReport {
    const val MAX_MESSAGES = 10
    const val MAX_MESSAGE_TEXT = 240
    const val MAX_NOTE = 500
    const val OFFICIAL_USERNAME = "carriermsg"
    const val PREVIOUS_OFFICIAL_USERNAME = "midnightselect"
    val OFFICIAL_USERNAMES = setOf(OFFICIAL_USERNAME, PREVIOUS_OFFICIAL_USERNAME)
    const val PREFIX = "[Report]"
    const val PRIVACY_NOTE =
        "Reports go to the CarrierMSG team, end-to-end encrypted. Only what you include is sent."
    const val THANKS =
        "Thanks. The team reviews reports; if someone is in danger, contact local emergency services."

    // The reasons offered in the client: a stable id and a display title.
    enum class Reason(val id: String, val title: String) {
        SPAM("spam_or_scam", "Spam or scam"),
        HARASSMENT("harassment_or_threats", "Harassment or threats"),
        IMPERSONATION("impersonation", "Impersonation"),
        SEXUAL("nudity_or_sexual_content", "Nudity or sexual content"),
        UNDERAGE("someone_underage", "Someone underage"),
        VIOLENCE("violence_or_self_harm", "Violence or self-harm"),
        OTHER("something_else", "Something else"),
    }

    // One message included in a report.
    data class Message(val author: String, val sentAt: Long, val text: String)

    // True when an incoming group message comes from a blocked actor. 1:1 messages never collapse.
    // The actor is entry.fromAccountId, falling back to entry.peerAccountId.
    fun collapsesAsBlocked(entry: ChatEntry, blocked: Set<String>): Boolean {
        val actor = if (entry.outgoing || entry.groupId == null) null
            else entry.fromAccountId ?: entry.peerAccountId
        return actor != null && actor in blocked
    }

    // Up to the last [limit] incoming messages the peer sent in this chat, chronological.
    // Outgoing entries and non-message rows are dropped — a report is about what THEY sent.
    fun candidates(entries: List<ChatEntry>, peer: String, limit: Int = MAX_MESSAGES): List<ChatEntry> =
        entries.filter { it.isMessage && !it.outgoing && (it.fromAccountId ?: it.peerAccountId) == peer }.takeLast(max(0, limit))

    // One candidate as a report-block message. Media is a bare marker plus any caption
    // (a report never inlines attachment bytes).
    fun message(entry: ChatEntry, author: String): Message {
        val body = entry.text ?: entry.caption.orEmpty()
        val marked = when {
            entry.sticker != null -> "[sticker]"
            entry.poll != null -> "[poll] ${entry.poll.question}"
            // An inline imageJpeg without an attachment still counts as a photo.
            entry.attachment != null || entry.imageJpeg != null -> {
                val kind = when {
                    entry.attachment?.isVideo == true -> "[video]"
                    entry.attachment?.isAudio == true -> "[voice message]"
                    else -> "[photo]"
                }
                val caption = entry.caption.orEmpty()
                // The caption is left raw here; text() flattens and caps every message body.
                if (caption.isEmpty()) kind else "$kind ${caption}"
            }
            else -> body
        }
        return Message(author, entry.at, marked)
    }

    // The exact shareable block: capped and with control characters neutralized.
    fun text(
        reason: Reason,
        username: String?,
        accountId: String,
        messages: List<Message>,
        note: String?,
    ): String {
        val lines = mutableListOf(PREFIX)
        lines += "Reason: ${reason.title}"
        // The username is flattened before the 32-char cap. The account id is capped at 64 before
        // it is flattened.
        val handle = take(oneLine(username.orEmpty()), 32)
        val who = if (handle.isEmpty()) "(no username)" else "@$handle"
        lines += "Reported: $who (${oneLine(take(accountId, 64))})"
        // Messages past MAX_MESSAGES are dropped even if the caller passes more.
        val shown = messages.take(MAX_MESSAGES)
        if (shown.isEmpty()) {
            lines += "Messages: none included"
        } else {
            lines += "Messages (${shown.size}):"
            for (m in shown) {
                val author = take(oneLine(m.author), 40)
                // A body that is empty after flattening and trimming prints as "(empty)".
                val body = take(oneLine(m.text), MAX_MESSAGE_TEXT).ifEmpty { "(empty)" }
                lines += "- $author, ${timestamp(m.sentAt)}: $body"
            }
        }
        // Only the note keeps line breaks. A null note, or one that is empty after cleanup, prints
        // "none".
        val reasonNote = note?.let { take(noteText(it), MAX_NOTE) }
        lines += "Note: ${if (reasonNote.isNullOrEmpty()) "none" else reasonNote}"
        // Hard bound on the whole block.
        return take(lines.joinToString("\n"), 4000)
    }

    // Truncates to [count] chars without splitting a surrogate pair.
    fun take(value: String, count: Int): String {
        if (value.length <= count) return value
        var end = count
        // Steps back one unit when the cut would land between a high and a low surrogate. For
        // example, "a😀" with count 2 gives "a", so the result can be count - 1 long.
        if (end > 0 && Character.isHighSurrogate(value[end - 1]) && end < value.length &&
            Character.isLowSurrogate(value[end])
        ) end--
        return value.substring(0, end)
    }

    // Report block: any control char — ASCII C0/DEL, C1 (U+0080..U+009F), LS/PS — becomes a space,
    // so one user line can never forge a second line.
    internal fun oneLine(value: String): String {
        val out = StringBuilder(value.length)
        // This walks code points, so a supplementary character is never split into two units. TAB
        // and LF fall under 32 and become spaces.
        for (cp in value.codePoints()) out.appendCodePoint(if (cp.isReportControl()) ' '.code else cp)
        return out.toString().trim()
    }

    // User note: CR is dropped, LF is kept, any other control char becomes a space.
    internal fun noteText(value: String): String {
        val out = StringBuilder(value.length)
        for (cp in value.codePoints()) {
            when {
                // CRLF collapses to a single LF, and a lone CR disappears.
                cp == 0x0D -> Unit
                cp == 0x0A -> out.append('\n')
                cp.isReportControl() -> out.append(' ')
                else -> out.appendCodePoint(cp)
            }
        }
        return out.toString().trim()
    }

    /**
     * A fixed UTC zone and Locale.ROOT make the same message read identically on every device.
     */
    private val FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.ROOT).withZone(ZoneOffset.UTC)
    internal fun timestamp(millis: Long) = "${FORMAT.format(Instant.ofEpochMilli(millis))} UTC"

    private fun Int.isReportControl(): Boolean = this < 32 || this == 127 || this in 128..159 ||
        this == 0x2028 || this == 0x2029
}
