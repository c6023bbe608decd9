/*
 * Converts a period choice into a millisecond range of whole local days that ends at the next
 * midnight; ANY gives no range.
 */
package com.renvotro.midnightmessenger.ui

import java.time.LocalDate
import java.time.ZoneId

enum class HistoryPeriod(val label: String, private val days: Long) {
    ANY("Any time", 0L),
    TODAY("Today", 1L),
    WEEK("Last 7 days", 7L),
    MONTH("Last 30 days", 30L);

    fun range(today: LocalDate, zone: ZoneId): HistoryDateRange? {
        if (this == ANY) return null
        // WEEK steps back days - 1 = 6 days, so the range holds today plus six earlier days; TODAY
        // steps back zero.
        val start = today.minusDays(days - 1).atStartOfDay(zone).toInstant().toEpochMilli()
        val endExclusive = today.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        return HistoryDateRange(start, endExclusive, label)
    }
}
