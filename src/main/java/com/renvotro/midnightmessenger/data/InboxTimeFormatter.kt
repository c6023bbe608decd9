/*
 * Turns a timestamp into a short age label, rounding down to whole units.
 */
package com.renvotro.midnightmessenger.data

object InboxTimeFormatter {
    fun relative(timestampMillis: Long, nowMillis: Long = System.currentTimeMillis()): String {
        // Future timestamps count as zero age. For example, 90 minutes gives "1h", 47 hours
        // "Yesterday" and 49 hours "2d".
        val age = (nowMillis - timestampMillis).coerceAtLeast(0)
        val minute = 60_000L
        val hour = 3_600_000L
        val day = 86_400_000L
        return when {
            age < minute -> "Now"
            age < hour -> "${age / minute}m"
            age < day -> "${age / hour}h"
            age < 2 * day -> "Yesterday"
            else -> "${age / day}d"
        }
    }
}
