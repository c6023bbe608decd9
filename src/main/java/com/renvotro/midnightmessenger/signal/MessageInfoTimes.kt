package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.text.format.DateFormat
import com.renvotro.midnightmessenger.R
import java.text.SimpleDateFormat
import java.time.ZoneId
import java.util.Date
import java.util.Locale

/**
 * Pure timing logic behind the message-info screen.
 *
 * Which receipt timestamps are shown depends on the conversation: a group never shows
 * delivered/read, and "Note to Self" shows neither.
 */
object MessageInfoTimes {
    enum class Step { SENT, DELIVERED, READ }

    /**
     * at is null when the receipt time is unknown, e.g. a read message whose deliveredAt was never
     * recorded.
     */
    data class Line(val step: Step, val at: Long?)

    /**
     * Which progress lines a message info dialog should show, in delivery order.
     *
     * Incoming messages get no lines. [Step.SENT] is always first for an outgoing message.
     * [Step.DELIVERED] and [Step.READ] are only shown for a 1:1 conversation that is not
     * "Note to Self".
     */
    fun lines(
        outgoing: Boolean,
        group: Boolean,
        noteToSelf: Boolean,
        sentAt: Long,
        delivered: Boolean,
        deliveredAt: Long?,
        read: Boolean,
        readAt: Long?,
    ): List<Line> {
        if (!outgoing) return emptyList()
        val lines = mutableListOf(Line(Step.SENT, sentAt))
        /**
         * Group and Note to Self stop after SENT even when delivered or read are set.
         */
        if (group || noteToSelf) return lines

        // Show the delivery/read lines only when the message actually reached that stage;
        // a read message is implicitly delivered.
        if (delivered || read) lines += Line(Step.DELIVERED, deliveredAt)
        if (read) lines += Line(Step.READ, readAt)
        return lines
    }

    /** Calendar bucket of a timestamp relative to the current day. */
    enum class Day { TODAY, YESTERDAY, THIS_YEAR, OLDER }

    /** Which form a timestamp should be rendered in, relative to [now] in [zone]. */
    fun day(at: Long, now: Long, zone: ZoneId): Day {
        val date = java.time.Instant.ofEpochMilli(at).atZone(zone).toLocalDate()
        val today = java.time.Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        return when {
            date == today -> Day.TODAY
            // minusDays(1) crosses month and year ends, so a Dec 31 timestamp viewed on Jan 1 is
            // YESTERDAY, checked before the year comparison.
            date == today.minusDays(1) -> Day.YESTERDAY
            date.year == today.year -> Day.THIS_YEAR
            else -> Day.OLDER
        }
    }

    /**
     * Locale-aware formatting of an epoch-millis timestamp.
     *
     * - **Today**: time only, respecting the 24-hour setting.
     * - **Yesterday**: the localized "yesterday" string with the time.
     * - **Same year**: month and day plus time.
     * - **Older years**: month, day and year plus time.
     *
     * Patterns come from the locale's best skeleton pattern.
     */
    fun format(context: Context, at: Long, now: Long = System.currentTimeMillis()): String {
        // Falls back when the configuration lists no locale.
        val locale = context.resources.configuration.locales.get(0) ?: Locale.getDefault()
        // H gives 0–23; h gives 1–12, and the best pattern adds the locale's AM/PM marker.
        val time = if (DateFormat.is24HourFormat(context)) "Hm" else "hm"

        // Time-of-day only for today.
        val timeOnly = formatTime(locale, at, formatPattern(locale, time))
        // Bucketing and SimpleDateFormat both follow the device's default zone, so the bucket
        // matches the rendered date.
        return when (day(at, now, ZoneId.systemDefault())) {
            Day.TODAY -> timeOnly
            // The localized string receives the formatted time as its argument.
            Day.YESTERDAY -> context.getString(R.string.chat_info_yesterday, timeOnly)
            Day.THIS_YEAR -> formatTime(locale, at, formatPattern(locale, "MMMd$time"))
            Day.OLDER -> formatTime(locale, at, formatPattern(locale, "yMMMd$time"))
        }
    }

    private fun formatPattern(locale: Locale, skeleton: String): String =
        DateFormat.getBestDateTimePattern(locale, skeleton)

    private fun formatTime(locale: Locale, millis: Long, pattern: String): String =
        SimpleDateFormat(pattern, locale).format(Date(millis))
}
