/*
 * Turns a Quiet Hours state (settings plus digest) into a newline-separated text block and back.
 * encode writes a fixed header line, then one key=value line per field, with id sets written as
 * comma-joined Base64url. decode does the reverse and is lenient per field: a missing or malformed
 * value falls back to a default. Only an oversized input or a wrong first line makes it throw.
 */
package com.renvotro.midnightmessenger.notifications

import java.time.DayOfWeek
import java.util.Base64

/** Versioned text codec for the local Quiet Hours settings and digest. */
object QuietHoursCodec {
    /**
     * decode rejects longer input with an IllegalArgumentException before splitting it.
     */
    const val MAX_ENCODED = 64 * 1024

    /**
     * decode requires this exact text as the first line, so it works as the format version check.
     */
    private const val HEADER = "midnight-quiet-hours-v1"
    /**
     * URL-safe Base64 never produces ',' or '\n', so encoded ids cannot break the id or line
     * separators.
     */
    private val encoder = Base64.getUrlEncoder().withoutPadding()

    /**
     * Days are written in DayOfWeek.entries order, Monday first. For example, Monday plus Friday
     * gives "1000100".
     */
    fun encode(state: QuietHoursState): String {
        val settings = state.settings
        val digest = state.digest
        return listOf(
            HEADER,
            "enabled=${settings.enabled.flag()}",
            "start=${settings.startMinute}",
            "end=${settings.endMinute}",
            "days=" + DayOfWeek.entries.joinToString("") { day ->
                if (day in settings.days) "1" else "0"
            },
            "calls=${settings.letCallsThrough.flag()}",
            "mentions=${settings.letMentionsThrough.flag()}",
            "communitiesOnly=${settings.communitiesOnly.flag()}",
            "paused=${settings.pausedUntil}",
            "people=${settings.allowedPeople.ids()}",
            "dnd=${settings.dndUntil}",
            "favourites=${settings.favouriteAccounts.ids()}",
            "digestChats=${digest.chatIds.ids()}",
            "digestCommunity=${digest.communityMessages}",
            "digestCalls=${digest.calls}",
            "digestReminders=${digest.reminders}",
            "digestNotified=${digest.notified.flag()}",
        ).joinToString(separator = "\n")
    }

    fun decode(value: String): QuietHoursState {
        require(value.length <= MAX_ENCODED)
        val lines = value.split('\n')
        require(lines.firstOrNull() == HEADER)
        // Lines with no '=' or with '=' first are skipped, and a value keeps any later '='. If a
        // key repeats, toMap keeps the last one.
        val fields = lines.drop(1).mapNotNull { line ->
            val idx = line.indexOf('=').takeIf { it > 0 } ?: return@mapNotNull null
            line.substring(0, idx) to line.substring(idx + 1)
        }.toMap()

        val defaults = QuietHoursSettings()
        // Anything other than exactly seven '0'/'1' characters falls back to the default days.
        val days = fields["days"]
            ?.takeIf { it.length == 7 && it.all { ch -> ch == '0' || ch == '1' } }
            ?.let { encoded ->
                DayOfWeek.entries.filterIndexed { index, _ -> encoded[index] == '1' }.toSet()
            }
            ?: defaults.days
        // An out-of-range minute such as "1440" falls back to the default. The id caps keep the
        // first valid ids in encoded order.
        val settings = QuietHoursSettings(
            enabled = fields["enabled"].bool(defaults.enabled),
            startMinute = fields["start"].int(0 until 1_440, defaults.startMinute),
            endMinute = fields["end"].int(0 until 1_440, defaults.endMinute),
            days = days,
            letCallsThrough = fields["calls"].bool(defaults.letCallsThrough),
            letMentionsThrough = fields["mentions"].bool(defaults.letMentionsThrough),
            allowedPeople = fields["people"].ids().take(64).toSet(),
            communitiesOnly = fields["communitiesOnly"].bool(defaults.communitiesOnly),
            pausedUntil = fields["paused"].long(0),
            dndUntil = fields["dnd"].long(0),
            favouriteAccounts = fields["favourites"].ids().take(500).toSet(),
        )
        // Counts outside 0..9999, for example "10000", decode as 0.
        val digest = QuietDigest(
            chatIds = fields["digestChats"].ids().take(200).toSet(),
            communityMessages = fields["digestCommunity"].int(0..9_999, 0),
            calls = fields["digestCalls"].int(0..9_999, 0),
            reminders = fields["digestReminders"].int(0..9_999, 0),
            notified = fields["digestNotified"].bool(false),
        )
        return QuietHoursState(settings, digest)
    }

    private fun Boolean.flag() = if (this) "1" else "0"

    private fun String?.bool(default: Boolean) = when (this) {
        "1" -> true
        "0" -> false
        else -> default
    }

    private fun String?.int(range: IntRange, default: Int) =
        this?.toIntOrNull()?.takeIf { it in range } ?: default

    /**
     * An unparsable value uses the default, and a negative one such as "-5" becomes 0.
     */
    private fun String?.long(default: Long) = (this?.toLongOrNull() ?: default).coerceAtLeast(0)

    private fun Set<String>.ids() = joinToString(",") { id ->
        encoder.encodeToString(id.toByteArray(Charsets.UTF_8))
    }

    /**
     * Empty segments, invalid Base64, and decoded ids that are empty or over 256 characters are
     * dropped.
     */
    private fun String?.ids() = this.orEmpty().split(',')
        .filter { it.isNotEmpty() }
        .mapNotNull { runCatching { String(Base64.getUrlDecoder().decode(it), Charsets.UTF_8) }.getOrNull() }
        .filter { it.isNotEmpty() && it.length <= 256 }
}
