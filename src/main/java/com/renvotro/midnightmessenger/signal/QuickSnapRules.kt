package com.renvotro.midnightmessenger.signal

/**
 * The pure decisions behind the instant-snap strip. The Composable only paints what
 * this returns.
 */
object QuickSnapRules {
    /** The auto-fade window: 24 hours, in seconds. */
    const val SECONDS = 86_400

    /**
     * Whether media surfaces the instant-snap strip: an attachment exists, it is not
     * view-once, there is no per-message read timer, and it still has a finite life
     * to count down.
     */
    fun shows(hasMedia: Boolean, viewOnce: Boolean, expiresAt: Long?, readTimer: Int): Boolean =
        hasMedia && !viewOnce && readTimer == 0 && expiresAt != null && expiresAt < Long.MAX_VALUE

    /**
     * How much life a shot has left. Days, hours and minutes all round up; less than
     * a minute reads as [Soon].
     */
    sealed interface Fade {
        data object Soon : Fade
        data class Minutes(val minutes: Int) : Fade
        data class Hours(val hours: Int) : Fade
        data class Days(val days: Int) : Fade
    }

    /**
     * expiresAt and now are in milliseconds, as the divisors 60_000, 3_600_000 and 86_400_000
     * show.
     */
    fun fade(expiresAt: Long, now: Long): Fade {
        // An expiry already past makes this negative, which reads as Soon.
        val remaining = expiresAt - now
        return when {
            // Days start at two full days, so 36 hours reads Hours(36). Each bucket rounds up:
            // 90_001 ms gives Minutes(2).
            remaining >= 2 * 86_400_000L -> Fade.Days(((remaining + 86_399_999L) / 86_400_000L).toInt())
            remaining >= 3_600_000L -> Fade.Hours(((remaining + 3_599_999L) / 3_600_000L).toInt())
            remaining >= 60_000L -> Fade.Minutes(((remaining + 59_999L) / 60_000L).toInt())
            else -> Fade.Soon
        }
    }

    /** The strip is offered in a group unless that group is adult. */
    fun offeredInGroup(adult: Boolean): Boolean = !adult
}
