package com.renvotro.midnightmessenger.signalpilot

import java.util.HashMap

/**
 * Per-peer discovery cooldown. After a failed session lookup a peer is held back for a backoff that grows with
 * consecutive failures (30 s up to 15 min); a successful lookup clears the hold.
 */
class SessionLookupPacing {

    private class Hold(val failures: Int, val until: Long)

    private val holds = HashMap<String, Hold>()

    /**
     * An expired hold still keeps its failure count, so the next failure backs off longer.
     */
    @Synchronized
    fun mayLookUp(peer: String, now: Long): Boolean = holds[peer]?.let { now >= it.until } ?: true

    @Synchronized
    fun failed(peer: String, now: Long) {
        val failures = (holds[peer]?.failures ?: 0) + 1
        // The first failure waits 30 s. From the sixth failure on, the last entry, 15 min,
        // applies.
        holds[peer] = Hold(failures, now + BACKOFF_MS[minOf(failures, BACKOFF_MS.size) - 1])
        // Bounded: past the limit, drop the hold that ends soonest.
        if (holds.size > MAX_REMEMBERED) holds.entries.minByOrNull { it.value.until }?.let { holds.remove(it.key) }
    }

    @Synchronized
    fun succeeded(peer: String) {
        holds.remove(peer)
    }

    /** Peers held back right now. */
    @Synchronized
    fun waiting(now: Long): Int = holds.values.count { now < it.until }

    companion object {
        const val BUDGET_MS = 10_000L

        val BACKOFF_MS = longArrayOf(
            30_000, 60_000, 2 * 60_000, 5 * 60_000, 10 * 60_000, 15 * 60_000
        )
        const val MAX_REMEMBERED = 500
    }
}
