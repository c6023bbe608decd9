package com.renvotro.midnightmessenger.signalpilot

/**
 * Owner-side pacing for re-sharing a community key with applicants who have not yet confirmed
 * having it.
 */
object KeyShareRetry {
    /** Doubling stops after this many doublings (32x the base). */
    const val MAX_DOUBLINGS = 5

    /**
     * Milliseconds to wait before attempt number [attempts] (1-based): [baseMs] for the first
     * attempt, doubling each time after, flat once the cap is reached.
     */
    fun waitMs(attempts: Int, baseMs: Long): Long =
        if (attempts <= 1) baseMs else baseMs shl minOf(attempts - 1, MAX_DOUBLINGS)
}
