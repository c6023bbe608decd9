/*
 * Mute durations offered to the user, each turned into an absolute deadline where 0 means unmuted
 * and Long.MAX_VALUE means muted indefinitely.
 */
package com.renvotro.midnightmessenger.data

enum class ChatMuteChoice(val label: String, private val durationMs: Long) {
    ONE_HOUR("For 1 hour", 60L * 60L * 1000L),
    EIGHT_HOURS("For 8 hours", 8L * 60L * 60L * 1000L),
    ONE_DAY("For 24 hours", 24L * 60L * 60L * 1000L),
    INDEFINITELY("Until I turn alerts back on", Long.MAX_VALUE),
    UNMUTE("Turn SMS alerts back on", 0L);

    /**
     * For example, ONE_HOUR at now 1,000 returns 3,601,000, while a now near Long.MAX_VALUE is
     * clamped so the result is at most Long.MAX_VALUE - 1.
     */
    fun deadline(now: Long): Long {
        require(now >= 0L)
        if (durationMs == 0L) return 0L
        if (durationMs == Long.MAX_VALUE) return Long.MAX_VALUE
        // Clamped so a finite deadline never reaches the "indefinitely" value.
        return now.coerceAtMost(Long.MAX_VALUE - 1L - durationMs) + durationMs
    }
}
