package com.renvotro.midnightmessenger.signalpilot

import java.security.SecureRandom
import java.util.Random

/** Send jitter — pure randomness only: a random send delay and a variation of a dwell around a base. */
object SendJitter {
    const val MIN_MS = 500L
    const val MAX_MS = 2_000L

    private val random = SecureRandom()

    /**
     * The bound is 1501, so delays fall in 500..2000 ms inclusive.
     */
    fun delayMs(source: Random = random): Long =
        MIN_MS + source.nextInt((MAX_MS - MIN_MS + 1).toInt())

    /**
     * [baseMs] varied by ±[fraction]. A base too small for a nonzero span comes back unchanged; the result never
     * leaves the range baseMs ± span.
     */
    fun vary(baseMs: Long, fraction: Double = 0.2, source: Random = random): Long {
        require(baseMs >= 0 && fraction in 0.0..0.9)
        val span = (baseMs * fraction).toLong()
        if (span == 0L) return baseMs
        // For base 1000 and fraction 0.2, span is 200. The offset falls in 0..400, giving
        // 800..1200. The coerce caps rounding at the top.
        return baseMs - span + (source.nextDouble() * (2 * span + 1)).toLong().coerceAtMost(2 * span)
    }
}
