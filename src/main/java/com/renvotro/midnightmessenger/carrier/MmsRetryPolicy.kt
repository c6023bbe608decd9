/*
 * Backoff schedule for MMS retries: attempts 0 through 4 wait 30 seconds, 2 minutes, 10 minutes, 1
 * hour and 6 hours, and any other attempt, including a negative one, returns null.
 */
package com.renvotro.midnightmessenger.carrier

import java.time.Duration
import java.time.Instant

object MmsRetryPolicy {
    const val MAX_ATTEMPTS = 5
    fun nextDelay(attempt: Int): Duration? = when (attempt) {
        0 -> Duration.ofSeconds(30); 1 -> Duration.ofMinutes(2)
        2 -> Duration.ofMinutes(10); 3 -> Duration.ofHours(1); 4 -> Duration.ofHours(6); else -> null
    }

    fun nextAttemptAt(attempt: Int, now: Instant): Instant? = nextDelay(attempt)?.let(now::plus)
}
