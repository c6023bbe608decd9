package com.renvotro.midnightmessenger.signalpilot

import java.util.Random
import kotlin.math.max
import kotlin.math.min

/**
 * Relay scoring: success rate, smoothed RTT and warm-up gate the draw weight.
 * A failed attempt puts the relay in cooldown for [COOLDOWN_MS].
 */
object LoftScore {
    const val WINDOW = 50
    const val COOLDOWN_MS = 5 * 60_000L
    const val WARM_UP_SAMPLES = 5
    const val WARM_UP_WEIGHT = 0.5
    const val RTT_HALF_MS = 400.0

    const val CALL_MIN_SAMPLES = 20
    const val CALL_MIN_SUCCESS = 0.98
    const val CALL_MAX_RTT_MS = 150.0

    data class Stats(
        val samples: Int = 0,
        val successes: Int = 0,
        val rttMs: Double? = null,
        val cooldownUntil: Long = 0,
    )

    fun record(s: Stats, ok: Boolean, rttMs: Long?, now: Long): Stats {
        var samples = s.samples + 1
        var successes = s.successes + (if (ok) 1 else 0)
        if (samples > WINDOW) {
            // Past the window, successes are scaled down rather than dropped, so the rate holds:
            // 50 of 51 becomes 2500/51 = 49 of 50.
            successes = (successes * WINDOW) / samples
            samples = WINDOW
        }
        val rtt = if (ok && rttMs != null) {
            val prev = s.rttMs
            // Smoothed RTT: 200 ms before and 400 ms now give 260 ms. Failures and missing RTTs
            // keep the old value.
            if (prev == null) rttMs.toDouble() else 0.7 * prev + 0.3 * rttMs
        } else {
            s.rttMs
        }
        /**
         * A success clears the cooldown; a failure restarts it from now.
         */
        return Stats(samples, successes, rtt, if (ok) 0 else now + COOLDOWN_MS)
    }

    fun coolingDown(s: Stats?, now: Long): Boolean = s != null && now < s.cooldownUntil

    /**
     * Add-one smoothing: no stats gives 0.5, 10 of 10 gives 11/12, never exactly 0 or 1.
     */
    fun successRate(s: Stats?): Double = (((s?.successes ?: 0) + 1.0) / ((s?.samples ?: 0) + 2.0))

    fun weight(s: Stats?): Double {
        val rtt = s?.rttMs
        // 400 ms halves the weight; an unknown RTT counts the same as 400 ms.
        val rttFactor = if (s == null || rtt == null) 0.5 else 1.0 / (1.0 + rtt / RTT_HALF_MS)
        val warmFactor = if ((s?.samples ?: 0) >= WARM_UP_SAMPLES) 1.0 else WARM_UP_WEIGHT
        // The floor keeps every relay drawable. An unknown relay weighs 0.5 × 0.5 × 0.5 = 0.125.
        return max(0.001, successRate(s) * rttFactor * warmFactor)
    }

    /**
     * Cells in weighted-random order: relays that are not cooling down come
     * first, cooling relays after them.
     */
    fun order(
        cells: List<String>,
        stats: Map<String, Stats>,
        now: Long,
        random: Random,
    ): List<String> {
        // partition puts matching cells first, so cold holds the cooling ones. distinct keeps a
        // cell from being drawn twice.
        val (cold, warm) = cells.distinct().partition { coolingDown(stats[it], now) }
        return orderDraw(random, stats, warm) + orderDraw(random, stats, cold)
    }

    private fun orderDraw(
        random: Random,
        stats: Map<String, Stats>,
        pool: List<String>,
    ): List<String> {
        val remaining = pool.toMutableList()
        val out = ArrayList<String>(pool.size)
        while (remaining.isNotEmpty()) {
            val weights = remaining.map { weight(stats[it]) }
            var pick = random.nextDouble() * weights.sum()
            var idx = 0
            // Stopping at the last index still picks a cell if rounding leaves pick at or above
            // the summed weights.
            while (idx < remaining.size - 1 && pick >= weights[idx]) {
                pick -= weights[idx]
                idx++
            }
            out.add(remaining.removeAt(idx))
        }
        return out
    }

    /** True when the relay is reliable and fast enough for calls. */
    fun callCertified(s: Stats?, now: Long): Boolean =
        !coolingDown(s, now) &&
            (s?.samples ?: 0) >= CALL_MIN_SAMPLES &&
            (s?.successes ?: 0).toDouble() / (s?.samples ?: 0) >= CALL_MIN_SUCCESS &&
            (s?.rttMs ?: Double.MAX_VALUE) <= CALL_MAX_RTT_MS

    /**
     * The cell's share of the weighted draws. Cooling relays cannot draw, so
     * they are excluded, unless every cell is cooling down.
     */
    fun share(cell: String, cells: List<String>, stats: Map<String, Stats>, now: Long): Double {
        val drawable = cells.filter { !coolingDown(stats[it], now) }.ifEmpty { cells }
        if (cell !in drawable) return 0.0
        return weight(stats[cell]) / min(Double.MAX_VALUE, drawable.sumOf { weight(stats[it]) })
    }
}
