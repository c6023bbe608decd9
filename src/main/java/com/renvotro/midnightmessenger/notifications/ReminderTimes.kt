package com.renvotro.midnightmessenger.notifications

import com.renvotro.midnightmessenger.R
import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.TemporalAdjusters

/**
 * Turns a quick-reminder choice into the instant it fires, against this phone's own clock and zone,
 * and labels reminder times for display.
 */
object ReminderTimes {
    /** Hour, on the 24-hour clock, a morning reminder fires. */
    const val MORNING_HOUR = 9

    /** Hour an evening reminder fires. From this hour on, "this evening" means tomorrow evening. */
    const val EVENING_HOUR = 18

    /** Before this hour, "tomorrow morning" still means this morning. */
    const val EARLY_HOURS_END = 5

    /**
     * The custom picker's outer limits: a reminder has to be at least a minute in the future, and at
     * most 366 days ahead.
     */
    val MIN_AHEAD: Duration = Duration.ofMinutes(1)
    val MAX_AHEAD: Duration = Duration.ofDays(366)

    fun at(
        choice: ReminderChoice,
        now: Instant,
        zone: ZoneId,
    ): Instant {
        val local = now.atZone(zone)
        val today = local.toLocalDate()
        return when (choice) {
            // This adds a fixed hour of elapsed time, so across a clock change the wall-clock
            // reading shifts by the change.
            ReminderChoice.IN_ONE_HOUR -> now.plus(Duration.ofHours(1))
            ReminderChoice.THIS_EVENING -> {
                // Evening today if that has not passed yet, otherwise tomorrow's.
                val tonight = wallClock(today, EVENING_HOUR, zone)
                // The comparison is strict, so at exactly 18:00 the reminder moves to tomorrow
                // evening. This matches the hour >= EVENING_HOUR test in the labels.
                if (now.isBefore(tonight)) tonight else wallClock(today.plusDays(1), EVENING_HOUR, zone)
            }
            ReminderChoice.TOMORROW_MORNING ->
                // In the early hours, "tomorrow morning" is this morning.
                if (local.hour < EARLY_HOURS_END) {
                    wallClock(today, MORNING_HOUR, zone)
                } else {
                    wallClock(today.plusDays(1), MORNING_HOUR, zone)
                }
            ReminderChoice.NEXT_WEEK -> {
                // next() never returns today. On a Monday this lands seven days on, and on a
                // Sunday one day on.
                val monday = today.with(TemporalAdjusters.next(DayOfWeek.MONDAY))
                wallClock(monday, MORNING_HOUR, zone)
            }
        }
    }

    /**
     * What a choice says the reminder will fire at, for display. From the evening hour on, the
     * evening choice names tomorrow evening; in the early hours, the morning choice names this morning.
     */
    fun label(
        choice: ReminderChoice,
        now: Instant,
        zone: ZoneId,
    ): String {
        val local = now.atZone(zone)
        return when (choice) {
            ReminderChoice.IN_ONE_HOUR -> "In 1 hour"
            ReminderChoice.THIS_EVENING ->
                if (local.hour >= EVENING_HOUR) "Tomorrow evening (6 pm)" else "This evening (6 pm)"
            ReminderChoice.TOMORROW_MORNING ->
                if (local.hour < EARLY_HOURS_END) "This morning (9 am)" else "Tomorrow morning (9 am)"
            ReminderChoice.NEXT_WEEK -> "Next week (Monday, 9 am)"
        }
    }

    /**
     * The same preview as [label], as a string resource.
     */
    @androidx.annotation.StringRes
    fun labelRes(
        choice: ReminderChoice,
        now: Instant,
        zone: ZoneId,
    ): Int {
        val local = now.atZone(zone)
        return when (choice) {
            ReminderChoice.IN_ONE_HOUR -> R.string.notif_reminder_in_one_hour
            ReminderChoice.THIS_EVENING ->
                if (local.hour >= EVENING_HOUR) {
                    R.string.notif_reminder_tomorrow_evening
                } else {
                    R.string.notif_reminder_this_evening
                }
            ReminderChoice.TOMORROW_MORNING ->
                if (local.hour < EARLY_HOURS_END) {
                    R.string.notif_reminder_this_morning
                } else {
                    R.string.notif_reminder_tomorrow_morning
                }
            ReminderChoice.NEXT_WEEK -> R.string.notif_reminder_next_week
        }
    }

    /**
     * The instant a custom pick names, in this phone's own zone. [minuteOfDay] counts minutes from
     * midnight. A clock jump on the picked day lands where the zone sends it.
     */
    fun picked(
        date: LocalDate,
        minuteOfDay: Int,
        zone: ZoneId,
    ): Instant {
        // Minutes run from 0 to 1439. A value of 1440 would name the next midnight, so it is
        // refused with IllegalArgumentException.
        require(minuteOfDay in 0 until 24 * 60)
        // For example, 570 gives 09:30.
        return ZonedDateTime.of(date, LocalTime.of(minuteOfDay / 60, minuteOfDay % 60), zone)
            .toInstant()
    }

    /** Whether a pick lies between [MIN_AHEAD] and [MAX_AHEAD] from now. */
    fun pickAllowed(
        at: Instant,
        now: Instant,
    ): Boolean = !at.isBefore(now.plus(MIN_AHEAD)) && !at.isAfter(now.plus(MAX_AHEAD))

    /**
     * Where the picker opens, as (date, minuteOfDay): the next whole hour.
     */
    fun pickStart(
        now: Instant,
        zone: ZoneId,
    ): Pair<LocalDate, Int> {
        val start =
            now.atZone(zone).plusHours(1).withMinute(0).withSecond(0).withNano(0)
        // The minute is always a multiple of 60.
        return start.toLocalDate() to start.hour * 60
    }

    /**
     * [hour]:00 on [date] in [zone]. A time skipped by a clock change is carried forward by the
     * length of the gap; a repeated time takes the earlier offset.
     */
    private fun wallClock(
        date: LocalDate,
        hour: Int,
        zone: ZoneId,
    ): Instant = ZonedDateTime.of(date, LocalTime.of(hour, 0), zone).toInstant()

    /**
     * Today, tomorrow, or yesterday by name, otherwise the weekday with the date (and the year when it
     * is not this one), then the time, prefixed with "around" when it is not exact.
     */
    fun dueLabel(
        at: Instant,
        now: Instant,
        zone: ZoneId,
        exact: Boolean,
    ): String {
        val due = at.atZone(zone)
        val today = now.atZone(zone).toLocalDate()
        val day = due.toLocalDate()

        val name =
            when (day) {
                // Today, tomorrow and yesterday are matched first. Any other day, past or future,
                // gets a weekday and date.
                today -> "Today"
                today.plusDays(1) -> "Tomorrow"
                today.minusDays(1) -> "Yesterday"
                else -> {
                    val weekday =
                        due.dayOfWeek.name.take(3)
                            .lowercase()
                            .replaceFirstChar { it.uppercase() }
                    val month =
                        due.month.name.take(3)
                            .lowercase()
                            .replaceFirstChar { it.uppercase() }
                    // The year appears only when it differs from today's year, for example "Mon,
                    // Jan 5, 2026".
                    val year = if (due.year != today.year) ", ${due.year}" else ""
                    "$weekday, $month ${due.dayOfMonth}$year"
                }
            }

        // The minute of the day is passed on, so 18:05 becomes 1085.
        val clock = QuietHoursSchedule.label(due.hour * 60 + due.minute)
        return "$name at ${if (exact) "" else "around "}$clock"
    }
}
