package com.renvotro.midnightmessenger.privacy

import kotlin.ranges.coerceIn

/**
 * Conservative recovery pacing for a private network dependency.
 */
object TorRecovery {
    /**
     * Delays run from thirty seconds to ten minutes; negative attempts get the first, 30-second
     * delay.
     */
    private val steps = longArrayOf(30_000, 60_000, 120_000, 300_000, 600_000)

    /** Returns a bounded delay; attempts past the last step reuse the longest delay. */
    fun delayMs(attempt: Int): Long = steps[attempt.coerceIn(0, steps.lastIndex)]
}
