/*
 * Holds one user's quiet-hours, pause, Do Not Disturb and allowlist preferences as an immutable
 * value that rejects out-of-range minutes or oversized people and favourites sets when it is
 * built.
 */
package com.renvotro.midnightmessenger.notifications

import java.time.DayOfWeek

/**
 * How a user wants interruptions shaped. Every switch has a default.
 */
data class QuietHoursSettings(
    val enabled: Boolean = false,
    val startMinute: Int = 22 * 60,
    val endMinute: Int = 7 * 60,
    val days: Set<DayOfWeek> = DayOfWeek.entries.toSet(),

    val letCallsThrough: Boolean = true,
    val letMentionsThrough: Boolean = false,
    val allowedPeople: Set<String> = emptySet(),
    val communitiesOnly: Boolean = false,

    /** Epoch millis. Zero means not paused. */
    val pausedUntil: Long = 0L,
    /** Epoch millis until which Do Not Disturb runs. Zero means not active. */
    val dndUntil: Long = 0L,

    /** Accounts on the favourites allowlist. */
    val favouriteAccounts: Set<String> = emptySet(),
) {
    init {
        // Times are minutes past midnight, 0 to 1439. The default start of 1320 is 22:00 and the
        // default end of 420 is 07:00, while 1440 throws IllegalArgumentException.
        require(startMinute in 0 until MINUTES_PER_DAY)
        require(endMinute in 0 until MINUTES_PER_DAY)
        require(allowedPeople.size <= MAX_PEOPLE)
        require(favouriteAccounts.size <= MAX_FAVOURITES)
    }

    companion object {
        const val MINUTES_PER_DAY = 24 * 60
        const val MAX_PEOPLE = 64
        const val MAX_FAVOURITES = 500

        /** One hour. */
        const val PAUSE_MS = 60L * 60L * 1_000L
    }
}
