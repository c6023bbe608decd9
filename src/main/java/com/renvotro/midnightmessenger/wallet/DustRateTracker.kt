package com.renvotro.midnightmessenger.wallet

import java.math.BigDecimal
import java.math.MathContext

/**
 * Derives a measured DUST regeneration rate from successive wallet snapshots:
 * `(latest dust - oldest dust) / elapsed hours` across a bounded window.
 * A backward clock jump resets the window.
 */
class DustRateTracker(
    private val capacity: Int = 128,
    private val minSpacingMillis: Long = 15_000L,
    private val windowMillis: Long = 30 * 60_000L,
) {
    private data class Sample(val atMillis: Long, val dust: BigDecimal)

    private val samples = ArrayDeque<Sample>()

    @Synchronized
    fun clear() {
        samples.clear()
    }

    /** Feed one snapshot. Returns nothing; read [measured] afterwards. */
    @Synchronized
    fun add(atMillis: Long, dust: BigDecimal) {
        val last = samples.lastOrNull()
        // After a backward clock jump, the window restarts from this sample.
        if (last != null && atMillis < last.atMillis) {
            samples.clear()
        } else if (last != null && atMillis - last.atMillis < minSpacingMillis) {
            return
        }
        samples.addLast(Sample(atMillis, dust))
        while (samples.size > capacity) samples.removeFirst()
        // The window is trimmed relative to the newest sample, always keeping at least one.
        while (samples.size > 1 && atMillis - samples.first().atMillis > windowMillis) {
            samples.removeFirst()
        }
    }

    /** Measurable once the window spans at least one minute; null before that. */
    @Synchronized
    fun measured(): DustRate? {
        val oldest = samples.firstOrNull() ?: return null
        val latest = samples.last()
        val elapsedMillis = latest.atMillis - oldest.atMillis
        if (elapsedMillis < 60_000L) return null
        // Spending makes the rate negative. Example: gaining 2 DUST over 1,800,000 ms gives 4 per
        // hour.
        val gained = latest.dust - oldest.dust
        val perHour = gained.multiply(BigDecimal(3_600_000L))
            .divide(BigDecimal(elapsedMillis), MathContext.DECIMAL64)
        return DustRate(perHour, DustRateSource.MEASURED, elapsedMillis)
    }
}
