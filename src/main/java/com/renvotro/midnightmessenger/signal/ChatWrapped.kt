package com.renvotro.midnightmessenger.signal

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.TextStyle
import java.util.Locale

/**
 * "Wrapped" for one chat: a pure, on-device recap of how this conversation has gone, and the
 * slides that present it. [build] is a pure function of the messages.
 */
object ChatWrapped {

    /**
     * One message, reduced to the metadata this needs. [at] is epoch millis. [mine] is whether *we*
     * sent it. [author] identifies the sender. [text] is the body, or null when there is none.
     */
    data class Msg(
        val at: Long,
        val mine: Boolean,
        val author: String,
        val text: String? = null,
        val photo: Boolean = false,
        val video: Boolean = false,
        val voice: Boolean = false,
        val sticker: Boolean = false,
        val gifOrLink: Boolean = false,
        val reactions: List<String> = emptyList(),
    )

    /**
     * The recap. [topEmoji] is most-used first, counting emoji typed in message text *and* emoji used
     * as reactions. [topAuthors] is most-talkative first, including our own messages.
     */
    data class Recap(
        val total: Int,
        val mine: Int,
        val firstAt: Long,
        val activeDays: Int,
        val longestStreak: Int,
        val currentStreak: Int,
        val busiestWeekday: Int,
        val busiestHour: Int,
        val topEmoji: List<Pair<String, Int>>,
        val photos: Int,
        val videos: Int,
        val voiceNotes: Int,
        val stickers: Int,
        val reactions: Int,
        val topAuthors: List<Pair<String, Int>>,
        val lateNight: Int,
    ) {
        val theirs: Int get() = total - mine

        /** Share of the conversation that is yours, as a whole percent. */
        val minePercent: Int get() =
            if (total == 0) 0 else Math.round(100f * mine / total)
    }

    /** Below this many messages there is nothing to recap. */
    const val MIN_MESSAGES: Int = 10

    /**
     * The full recap, or null when the chat has fewer than [MIN_MESSAGES] messages. Days without
     * messages are absent from [Recap.activeDays].
     */
    fun build(messages: List<Msg>, zone: ZoneId, now: Long): Recap? {
        // Besides gating the recap, this guarantees a non-empty list for first() and the `!!`
        // below.
        if (messages.size < MIN_MESSAGES) return null
        val sorted = messages.sortedBy { it.at }

        // The sorted set removes repeated dates, so activeDays counts distinct calendar days in
        // zone.
        val days = sorted.map {
            Instant.ofEpochMilli(it.at).atZone(zone).toLocalDate()
        }.toSortedSet()
        // today is taken in the same zone as the message days, so "today or yesterday" compares
        // like with like.
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        val (longest, current) = streaks(days, today)

        val moments = sorted.map { Instant.ofEpochMilli(it.at).atZone(zone) }
        // Most messages wins; on a tie, the lower weekday / hour.
        val weekday = moments.groupingBy { it.dayOfWeek.value }.eachCount()
            .maxWithOrNull(compareBy<Map.Entry<Int, Int>> { it.value }.thenByDescending { it.key })!!.key
        val hour = moments.groupingBy { it.hour }.eachCount()
            .maxWithOrNull(compareBy<Map.Entry<Int, Int>> { it.value }.thenByDescending { it.key })!!.key

        val emoji = HashMap<String, Int>()
        for (m in sorted) {
            m.text?.let { for (e in emojiIn(it)) emoji[e] = (emoji[e] ?: 0) + 1 }
            // Only the first emoji of each reaction string is counted. A reaction with no
            // pictograph adds nothing here but still counts towards Recap.reactions.
            for (r in m.reactions) emojiIn(r).firstOrNull()?.let {
                emoji[it] = (emoji[it] ?: 0) + 1
            }
        }

        // Emoji ties are broken by the string itself, so the top three are deterministic despite
        // HashMap order. lateNight counts messages from 00:00 to 04:59.
        return Recap(
            total = sorted.size,
            mine = sorted.count { it.mine },
            firstAt = sorted.first().at,
            activeDays = days.size,
            longestStreak = longest,
            currentStreak = current,
            busiestWeekday = weekday,
            busiestHour = hour,
            topEmoji = emoji.entries.sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }
                .thenBy { it.key }).take(3).map { it.key to it.value },
            photos = sorted.count { it.photo },
            videos = sorted.count { it.video },
            voiceNotes = sorted.count { it.voice },
            stickers = sorted.count { it.sticker },
            reactions = sorted.sumOf { it.reactions.size },
            topAuthors = sorted.groupingBy { it.author }.eachCount()
                .entries.sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }
                    .thenBy { it.key }).map { it.key to it.value },
            lateNight = moments.count { it.hour < 5 },
        )
    }

    /**
     * (longest run of consecutive active days, current run). The current streak is the run ending on
     * the last active day *provided* that day is today or yesterday -- otherwise it has lapsed to 0.
     */
    fun streaks(days: Set<LocalDate>, today: LocalDate): Pair<Int, Int> {
        if (days.isEmpty()) return 0 to 0
        val ordered = days.sorted()
        var longest = 1
        var run = 1
        for (i in 1 until ordered.size) {
            // ordered has no duplicate dates, so each step is either exactly one day later,
            // extending the run, or a gap, which restarts it at 1.
            run = if (ordered[i - 1].plusDays(1) == ordered[i]) run + 1 else 1
            if (run > longest) longest = run
        }
        val last = ordered.last()
        // When the loop ends, run is the length of the run ending on the last active day. With
        // today = the 10th and active days 7, 8, 9, current is 3. If the last active day is the
        // 8th, current is 0.
        val current = if (last == today || last == today.minusDays(1)) run else 0
        return longest to current
    }

    /**
     * The emoji in [text]: surrogate pairs, ZWJ sequences and skin-tone modifiers all count once, not
     * once per component. Digits, `*`, `#` and a bare `©`/`®` are not counted.
     */
    fun emojiIn(text: String): List<String> {
        val out = ArrayList<String>()
        var joined = false
        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            i += Character.charCount(cp)
            when {
                // A ZWJ marks the next pictograph as part of the current sequence, so a joined
                // sequence counts once, as its first pictograph. Any other non-emoji code point
                // clears the flag, and so does the pictograph it suppresses.
                cp == 0x200D -> joined = true
                cp == 0xFE0F -> Unit // variation selector: styling, not content
                // Skin-tone modifiers leave the joined flag untouched, so a ZWJ sequence of toned
                // emoji is still counted once.
                cp in 0x1F3FB..0x1F3FF -> Unit // skin tone rides on the previous emoji
                isPictograph(cp) -> {
                    if (!joined) out += String(Character.toChars(cp))
                    joined = false
                }
                else -> joined = false
            }
        }
        return out
    }

    private fun isPictograph(cp: Int): Boolean =
        cp in 0x1F300..0x1F5FF || cp in 0x1F600..0x1F64F || cp in 0x1F680..0x1F6FF ||
            cp in 0x1F900..0x1F9FF || cp in 0x1FA70..0x1FAFF ||
            cp in 0x2600..0x26FF || cp in 0x2700..0x27BF || cp == 0x2764

    /** Every line the recap says, as an English format string; `%1$s` and friends are the figures. */
    enum class T(val english: String) {
        INTRO_GROUP("%1\$s, wrapped"),
        INTRO_ONE("You & %1\$s, wrapped"),
        INTRO_LINE("messages on this phone since %1\$s. Let's look back!"),
        LOUDEST("Loudest voices"),
        WHO_TITLE("Who talks more"),
        YOU_MORE("You carry the conversation. %1\$s, your turn!"),
        THEY_MORE("%1\$s does most of the talking. You're a great listener."),
        EVEN("Perfectly balanced, as all good chats should be."),
        WHO_LINE("You %1\$s, %2\$s %3\$s. %4\$s"),
        STREAK_TITLE("Longest streak"),
        STREAK_LINE("in a row with at least one message."),
        STREAK_NOW("You're on a %1\$d-day streak right now. Keep it going!"),
        STREAK_ALL("%1\$s with messages in all."),
        OWLS("Up late"),
        TIME_TITLE("Your time to talk"),
        WEEKDAYS("%1\$ss"),
        TIME_LINE("are the busiest, and most messages land around %1\$s."),
        AFTER_MIDNIGHT("Plus %1\$s after midnight. \uD83C\uDF19"),
        TOP_EMOJI("Top emoji"),
        REACTIONS_GIVEN("%1\$s given"),
        SHARED("Shared moments"),
        AND_COUNTING("and counting."),
        WRAP_TITLE("That's a wrap!"),
        WRAP_LINE("Made on this phone from the messages on it. Nothing was sent, uploaded or saved."),
    }

    /** A unit that may be plural: "1 message" / "4 messages". [one]/[many] are noun words, not sentences. */
    enum class C(val one: String, val many: String) {
        MESSAGE("message", "messages"),
        DAY("day", "days"),
        PHOTO("photo", "photos"),
        VIDEO("video", "videos"),
        VOICE_NOTE("voice note", "voice notes"),
        STICKER("sticker", "stickers"),
        REACTION("reaction", "reactions"),
    }

    /** Where the words, the counted nouns ([count]) and the hour labels ([hour]) come from. */
    interface Words {
        fun text(t: T, vararg args: Any?): String
        fun count(c: C, n: Int): String

        /** 0..23 -> a spoken hour. */
        fun hour(hour: Int): String
    }

    object English : Words {
        /**
         * String.format uses the default locale for any locale-sensitive figure.
         */
        override fun text(t: T, vararg args: Any?) =
            String.format(t.english, *args)

        /**
         * 0 and every count other than 1 take the plural, e.g. 0 becomes "0 messages". Grouping
         * follows the default locale, e.g. "1,234".
         */
        override fun count(c: C, n: Int) =
            "${"%,d".format(n)} ${if (n == 1) c.one else c.many}"

        /**
         * Afternoon hours drop 12, so 13 gives "1 p.m." and 23 gives "11 p.m.".
         */
        override fun hour(hour: Int) = when (hour) {
            0 -> "midnight"
            12 -> "noon"
            in 1..11 -> "$hour a.m."
            else -> "${hour - 12} p.m."
        }
    }

    /** The weekday's name in [locale]. */
    fun weekdayName(day: Int, locale: Locale = Locale.getDefault()): String =
        DayOfWeek.of(day).getDisplayName(TextStyle.FULL, locale)

    /** The spoken label for [hour]. */
    fun hourLabel(hour: Int, words: Words = English) = words.hour(hour)

    /** One screen of the recap: an emoji, a title, a large figure and a line under it. */
    data class Slide(val emoji: String, val title: String, val big: String, val line: String)

    fun slides(
        recap: Recap,
        peerName: String,
        group: Boolean,
        firstDate: String,
        w: Words = English,
        nameOf: (String) -> String,
    ): List<Slide> = buildList {
        // 1 -------- the hook: how many messages
        add(Slide(
            "✨",
            if (group) w.text(T.INTRO_GROUP, peerName)
            else w.text(T.INTRO_ONE, peerName),
            "%,d".format(recap.total),
            w.text(T.INTRO_LINE, firstDate),
        ))

        // 2 -------- who carried it
        if (group) {
            // For a recap from build, topAuthors has at least one entry, which first() needs.
            val top = recap.topAuthors.take(3)
            add(Slide("🎙️", w.text(T.LOUDEST),
                nameOf(top.first().first),
                top.joinToString(" · ") { "${nameOf(it.first)} ${"%,d".format(it.second)}" }))
        } else {
            // Between 41 and 59 percent counts as even. Exactly 60 or exactly 40 already tips the
            // verdict.
            val even = when {
                recap.minePercent >= 60 -> w.text(T.YOU_MORE, peerName)
                recap.minePercent <= 40 -> w.text(T.THEY_MORE, peerName)
                else -> w.text(T.EVEN)
            }
            add(Slide("⚖️", w.text(T.WHO_TITLE),
                "${recap.minePercent}% · ${100 - recap.minePercent}%",
                w.text(T.WHO_LINE,
                    w.count(C.MESSAGE, recap.mine), peerName,
                    w.count(C.MESSAGE, recap.theirs), even)))
        }

        // 3 -------- the streak
        add(Slide("🔥", w.text(T.STREAK_TITLE),
            w.count(C.DAY, recap.longestStreak),
            w.text(T.STREAK_LINE) + " " +
                if (recap.currentStreak >= 2) w.text(T.STREAK_NOW, recap.currentStreak)
                else w.text(T.STREAK_ALL, w.count(C.DAY, recap.activeDays))))

        // 4 -------- when you talk, and how much after midnight
        val night = recap.busiestHour < 5
        // When the busiest hour itself falls between 00:00 and 04:59, the owl slide is shown
        // instead, and the after-midnight line is left out.
        add(Slide(if (night) "🦉" else "📅",
            if (night) w.text(T.OWLS) else w.text(T.TIME_TITLE),
            w.text(T.WEEKDAYS, weekdayName(recap.busiestWeekday)),
            w.text(T.TIME_LINE, w.hour(recap.busiestHour)) +
                (if (recap.lateNight > 0 && !night)
                    " " + w.text(T.AFTER_MIDNIGHT, w.count(C.MESSAGE, recap.lateNight))
                else "")))

        // 5 -------- the emoji vocabulary
        if (recap.topEmoji.isNotEmpty()) {
            add(Slide(recap.topEmoji.first().first, w.text(T.TOP_EMOJI),
                recap.topEmoji.joinToString("  ") { it.first },
                recap.topEmoji.joinToString(" · ") { "${it.first} ×${"%,d".format(it.second)}" } +
                    if (recap.reactions > 0)
                        " · " + w.text(T.REACTIONS_GIVEN, w.count(C.REACTION, recap.reactions))
                    else ""))
        }

        // 6 -------- the stuff you sent
        val moments = listOfNotNull(
            recap.photos.takeIf { it > 0 }?.let { w.count(C.PHOTO, it) },
            recap.videos.takeIf { it > 0 }?.let { w.count(C.VIDEO, it) },
            recap.voiceNotes.takeIf { it > 0 }?.let { w.count(C.VOICE_NOTE, it) },
            recap.stickers.takeIf { it > 0 }?.let { w.count(C.STICKER, it) },
        )
        if (moments.isNotEmpty()) {
            // The first non-zero media count becomes the big figure and the rest go underneath. If
            // there is only one count, the line reads "and counting."
            add(Slide("📸", w.text(T.SHARED), moments.first(),
                moments.drop(1).joinToString(" · ").ifEmpty { w.text(T.AND_COUNTING) }))
        }

        // 7 -------- outro
        add(Slide("🎉", w.text(T.WRAP_TITLE), "💜", w.text(T.WRAP_LINE)))
    }
}
