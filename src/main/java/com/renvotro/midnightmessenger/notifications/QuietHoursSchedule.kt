package com.renvotro.midnightmessenger.notifications

import java.time.Instant
import java.time.ZoneId

/** Pure schedule math for [QuietHoursSettings]; the time zone is passed in. */
object QuietHoursSchedule {
    /** True when [now] falls inside the weekly window. Start == end means an
     * all-day window on the selected days; a window that crosses midnight is
     * evaluated against the day it started (so "Fri 22:00–06:00" covers
     * early Saturday morning). */
    fun inWindow(settings: QuietHoursSettings, now: Instant, zone: ZoneId): Boolean {
        val local = now.atZone(zone)
        val minute = local.hour * 60 + local.minute
        val day = local.dayOfWeek
        // The part after midnight belongs to the previous day's window. For "Fri 22:00–06:00"
        // (start 1320, end 360), Saturday 03:00 is minute 180, below 360, and counts because
        // Friday is selected.
        val previous = day.minus(1)
        val start = settings.startMinute
        val end = settings.endMinute
        return when {
            start == end -> day in settings.days
            start < end -> day in settings.days && minute in start until end
            else -> (day in settings.days && minute >= start) ||
                (previous in settings.days && minute < end)
        }
    }

    /**
     * Strictly later than now; the decoded default of 0 never pauses.
     */
    fun isPaused(settings: QuietHoursSettings, now: Instant): Boolean =
        settings.pausedUntil > now.toEpochMilli()

    /** Scheduling is enabled, not paused, and inside the weekly window. */
    fun isActive(settings: QuietHoursSettings, now: Instant, zone: ZoneId): Boolean =
        settings.enabled && !isPaused(settings, now) && inWindow(settings, now, zone)

    fun pauseForAnHour(settings: QuietHoursSettings, now: Instant): QuietHoursSettings =
        settings.copy(pausedUntil = now.toEpochMilli() + 60 * 60 * 1000L)

    /** 12-hour label for a window minute ("10:00 PM"). */
    fun label(minute: Int): String {
        // 1320 gives hour 22, clock 10, "10:00 PM"; 0 gives clock 0, shown as "12:00 AM".
        val hour = minute / 60
        val clock = hour % 12
        return "%d:%02d %s".format(
            if (clock == 0) 12 else clock,
            minute % 60,
            if (hour < 12) "AM" else "PM",
        )
    }

    /** Adjusts a window edge in minute steps, wrapping at midnight. */
    fun shift(minute: Int, deltaMinutes: Int): Int =
        Math.floorMod(minute + deltaMinutes, 24 * 60)
}
