package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.signalpilot.ChatEntry
import java.text.DateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Pure helpers behind the conversation timeline. No Android, no Compose: every input that depends on
 * the wall clock is passed in, so the labels, the row rhythm and the list keys are all testable on
 * the plain JVM.
 */
object ChatTimeline {

    private fun day(at: Long, zone: ZoneId): LocalDate =
        Instant.ofEpochMilli(at).atZone(zone).toLocalDate()

    /** Whole days between the calendar day of [at] and the calendar day of [now]. */
    fun daysAgo(at: Long, now: Long, zone: ZoneId): Long {
        val a = day(at, zone)
        val b = day(now, zone)
        // Counts calendar days in zone, not 24-hour spans: 23:59 to 00:01 the next day is 1. It is
        // negative when at is after now.
        return ChronoUnit.DAYS.between(a, b)
    }

    /**
     * The centered day label. *Today* / *Yesterday* for the immediate days, then the locale weekday
     * name when the message is within the last week, else a date that includes the year when it is
     * not the current year. [today]/[yesterday] are injected so callers can pass localized words.
     */
    fun dayLabel(
        at: Long,
        now: Long,
        zone: ZoneId = ZoneId.systemDefault(),
        locale: Locale = Locale.getDefault(),
        today: String = "Today",
        yesterday: String = "Yesterday",
    ): String {
        val a = day(at, zone)
        val b = day(now, zone)
        val days = ChronoUnit.DAYS.between(a, b)
        if (days == 0L) return today
        if (days == 1L) return yesterday
        // Negative days fail this range, so a future timestamp never shows a weekday name.
        if (days in 2..6) return a.dayOfWeek.getDisplayName(TextStyle.FULL, locale)
        // Future timestamps give negative days, so they always take the yearly date branch, even
        // within the current year.
        val sameYear = days > 0 && a.year == b.year
        return if (sameYear) {
            DateTimeFormatter.ofPattern("EEE, MMM d", locale).format(a)
        } else {
            DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale).format(a)
        }
    }

    /**
     * The time shown in the chat list: today → the time of day, yesterday → a word, within a week →
     * the short weekday name, same year → month + day, older → the locale short date.
     */
    fun listTime(
        at: Long,
        now: Long,
        zone: ZoneId = ZoneId.systemDefault(),
        locale: Locale = Locale.getDefault(),
        yesterday: String = "Yesterday",
    ): String {
        val a = day(at, zone)
        val b = day(now, zone)
        val days = ChronoUnit.DAYS.between(a, b)
        if (days == 0L) {
            // The formatter gets the same zone as the day check so the time shown agrees with the
            // day picked.
            return DateFormat.getTimeInstance(DateFormat.SHORT, locale)
                .apply { timeZone = TimeZone.getTimeZone(zone) }
                .format(Date(at))
        }
        if (days == 1L) return yesterday
        if (days in 2..6) return a.dayOfWeek.getDisplayName(TextStyle.SHORT, locale)
        // The days > 0 guard sends future timestamps to the short date with year.
        return if (days > 0 && a.year == b.year) {
            DateTimeFormatter.ofPattern("MMM d", locale).format(a)
        } else {
            DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT).withLocale(locale).format(a)
        }
    }

    /** Dp the spacer above the entry at [index] needs so its row clears the previous one: 12 when
     *  either row is not a message or the calendar day changed, 4 when the author is the same, 22
     *  when the author changed. */
    fun gapBefore(entries: List<ChatEntry>, index: Int, zone: ZoneId = ZoneId.systemDefault()): Int {
        // The first row and an out-of-range index get no spacer.
        val cur = entries.getOrNull(index) ?: return 0
        val prev = entries.getOrNull(index - 1) ?: return 0
        if (!(cur.isMessage && prev.isMessage)) return DEFAULT_GAP
        // A midnight between two messages resets to the default gap even when the author is the
        // same.
        if (day(prev.at, zone) != day(cur.at, zone)) return DEFAULT_GAP
        return if (author(prev) == author(cur)) TIGHT_GAP else LOOSE_GAP
    }

    /**
     * All outgoing rows share one author key whatever their stored ids. The NUL prefix keeps it
     * from matching any id that does not begin with NUL.
     */
    private fun author(entry: ChatEntry): String =
        if (entry.outgoing) "\u0000me" else (entry.fromAccountId ?: entry.peerAccountId)

    /**
     * The day-divider that precedes the entry at [index], or null when [index] shares its calendar day
     * with the one before (or is out of range).
     */
    fun separatorAt(
        entries: List<ChatEntry>,
        index: Int,
        now: Long,
        zone: ZoneId = ZoneId.systemDefault(),
        locale: Locale = Locale.getDefault(),
        today: String = "Today",
        yesterday: String = "Yesterday",
    ): String? {
        val cur = entries.getOrNull(index) ?: return null
        val prev = entries.getOrNull(index - 1)
        // With no previous entry, index 0 always gets a label.
        val sameDay = prev != null && day(prev.at, zone) == day(cur.at, zone)
        return if (sameDay) null else dayLabel(cur.at, now, zone, locale, today, yesterday)
    }

    /**
     * Stable lazy-list keys for the entries. A timestamp + direction + author + group collision is
     * disambiguated with an occurrence ordinal so keys stay unique and stable.
     */
    fun keys(entries: List<ChatEntry>): List<String> {
        val seen = HashMap<String, Int>(entries.size * 2)
        return entries.map { e ->
            val base = "${e.at}|${if (e.outgoing) "o" else "i"}|${e.fromAccountId ?: e.peerAccountId}|${e.groupId ?: ""}"
            // The ordinal follows list order: a second "base" becomes "base#2" and the first keeps
            // the bare key.
            val n = (seen[base] ?: 0) + 1
            seen[base] = n
            if (n == 1) base else "$base#$n"
        }
    }

    /**
     * The grouping tag a row publishes: notice, sticker, poll, plain text, or media.
     */
    fun contentType(entry: ChatEntry): String = when {
        !entry.isMessage -> "notice"
        entry.sticker != null -> "sticker"
        entry.poll != null -> "poll"
        // A view-once entry with no attachment or image still counts as media.
        entry.attachment == null && entry.imageJpeg == null && !entry.isViewOnce -> "text"
        else -> "media"
    }

    /**
     * True when the list should follow the newest content as it lands. This is decided when an item is
     * *added*, before the layout grows, because afterwards the last visible index has already moved
     * away from the end.
     */
    fun followNewest(
        previousCount: Int,
        lastVisibleIndex: Int?,
        newestOutgoing: Boolean,
    ): Boolean {
        if (newestOutgoing) return true           // your own send always lands on screen
        if (previousCount <= 0) return true      // the first paint opens at the bottom
        if (lastVisibleIndex == null) return true // nothing laid out yet — still painting
        // With previousCount 10 and slack 2, following holds while lastVisibleIndex is 8 or more.
        return lastVisibleIndex >= previousCount - FOLLOW_SLACK
    }

    /**
     * The unseen count for the scroll-to-latest button. Counts only [added] entries that are an
     * incoming message — outgoing sends never raise it.
     */
    fun unseenIncoming(added: List<ChatEntry>): Int =
        if (added.isEmpty()) 0 else added.count { !it.outgoing && it.isMessage }

    /** The pill label for an unseen count, or null when the pill shows nothing (`< 1`); capped at
     *  "99+". */
    fun unseenLabel(count: Int): String? = when {
        count <= 0 -> null
        // 99 shows "99" and 100 shows "99+".
        count > 99 -> "99+"
        else -> count.toString()
    }

    /** Dp — the default row gap. */
    private const val DEFAULT_GAP = 12

    /** Dp — the tight row gap over a same-author continuation. */
    private const val TIGHT_GAP = 4

    /** Dp — the loose gap between author runs. */
    private const val LOOSE_GAP = 22

    /** How many rows above the bottom still counts as "at the end" for following new content. */
    private const val FOLLOW_SLACK = 2
}
