package com.renvotro.midnightmessenger.signal

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

// A reminder's repeat cadence, each with its short code.
enum class Repeat(val code: String) {
    DAILY("d"),
    WEEKLY("w"),
    MONTHLY("m"),
    YEARLY("y");

    companion object {
        /**
         * A null or unknown code gives null.
         */
        fun of(code: String?): Repeat? = entries.firstOrNull { it.code == code }

        // Horizons in milliseconds: 370 days ahead at most, promoted within 29 days.
        const val MAX_AHEAD_MS: Long = 370 * 86_400_000L
        const val PROMOTE_WITHIN_MS: Long = 29 * 86_400_000L

        // The first cycle after `first`, at least one cycle on, that lands a
        // minute or more after `now`. It steps the local WALL clock
        // (LocalDateTime plus whole units) so "every day at 9am" keeps its
        // wall-clock time across DST and leap days instead of drifting by a
        // fixed millisecond count. Only that one next time is returned, so
        // missed cycles are not fired one by one.
        fun next(repeat: Repeat, first: Long, now: Long, zone: ZoneId): Long {
            val wall = Instant.ofEpochMilli(first).atZone(zone).toLocalDateTime()
            val unit = when (repeat) {
                DAILY -> 86_400_000L
                WEEKLY -> 7 * 86_400_000L
                // These are rough cycle lengths, used only to pick where stepping starts; the
                // wall-clock steps below decide the result.
                MONTHLY -> 31 * 86_400_000L
                YEARLY -> 365 * 86_400_000L
            }
            val floor = now + 60_000L
            // For example, daily from D0 09:00 with now at D10 08:00: floor minus first is 9 days
            // 23:01, so n starts at 7 and stops at 10, giving D10 09:00. maxOf keeps at least one
            // cycle when first is after now.
            var n = maxOf(1L, (floor - first) / unit - 2)
            // Start a little below the estimated cycle count and step one
            // wall-clock cycle at a time until the floor is reached.
            while (true) {
                val step = when (repeat) {
                    // Each step adds n to the original wall time, so a monthly reminder on the
                    // 31st clamps to Feb 28 but returns to Mar 31.
                    DAILY -> wall.plusDays(n)
                    WEEKLY -> wall.plusWeeks(n)
                    MONTHLY -> wall.plusMonths(n)
                    YEARLY -> wall.plusYears(n)
                }
                val ms = step.atZone(zone).toInstant().toEpochMilli()
                if (ms >= floor) return ms
                n++
            }
        }
    }
}
