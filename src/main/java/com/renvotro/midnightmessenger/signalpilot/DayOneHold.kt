package com.renvotro.midnightmessenger.signalpilot

import kotlin.ranges.coerceIn

/**
 * Per-destination hold-off for relay backpressure.
 *
 * This is shared memory of 429 responses: "don't even **attempt** a POST to X before T".
 *
 *  - keyed on the recipient, or on everything at once for a `messages` limit;
 *  - exponential with a ceiling, and strikes are forgotten after [FORGET_MS] without a new one;
 *  - an explicit `Retry-After` can shorten the backoff, but never the [FIRST_HOLD_MS] floor.
 *
 * Volatile and per-process. Thread-safe: every access is synchronized.
 */
class DayOneHold(private val clock: () -> Long = { System.currentTimeMillis() }) {

    // Per peer: (hold-until epoch ms, strike count). Entries stay after expiry; reads compare them
    // against now.
    private val peers = HashMap<String, Pair<Long, Int>>()
    private var allUntil = 0L
    private var allStrikes = 0

    /**
     * Records one 429. [limit] is the relay's own label for WHICH budget ran out
     * ([LIMIT_MESSAGES] or [LIMIT_RECIPIENTS], null if it couldn't be told). [until] is the
     * relay's `Retry-After` as absolute epoch ms, or null if it sent none.
     *
     * A [LIMIT_MESSAGES] 429 holds every destination; anything else holds only [peer].
     */
    @Synchronized
    fun note(peer: String, limit: String?, until: Long?) {
        // Forgetting is measured from the end of the previous hold, not from the previous 429.
        val now = clock()
        if (limit == LIMIT_MESSAGES) {
            val strikes = if (now - allUntil > FORGET_MS) 1 else allStrikes + 1
            allStrikes = strikes
            // Because of maxOf, a later 429 with a shorter hold never cuts an existing hold short.
            allUntil = maxOf(allUntil, holdUntil(until, strikes, now))
            return
        }
        if (peers.size >= MAX_PEERS) {
            // Drop the forgotten first, then — still full — an arbitrary entry, so the map
            // never grows past the cap.
            peers.values.removeAll { now - it.first > FORGET_MS }
            // HashMap key order is unspecified, so which peer is evicted is too.
            if (peers.size >= MAX_PEERS) peers.remove(peers.keys.first())
        }
        val previous = peers[peer]
        val strikes = if (previous == null || now - previous.first > FORGET_MS) {
            1
        } else {
            previous.second + 1
        }
        peers[peer] = Pair(
            maxOf(previous?.first ?: 0L, holdUntil(until, strikes, now)),
            strikes,
        )
    }

    /** True while a send or poll involving [peer] should be skipped rather than attempted. */
    @Synchronized
    fun holds(peer: String): Boolean {
        val now = clock()
        // A global hold applies to every peer regardless of its own entry.
        if (now < allUntil) return true
        return now < (peers[peer]?.first ?: 0L)
    }

    /** True when EVERY destination must be skipped. */
    @Synchronized
    fun holdsAll(): Boolean = clock() < allUntil

    /** Forgets every hold and strike. */
    @Synchronized
    fun clear() {
        peers.clear()
        allUntil = 0L
        allStrikes = 0
    }

    /** The end of the hold on [peer], or null if it isn't held. */
    @Synchronized
    fun until(peer: String): Long? {
        val now = clock()
        if (now < allUntil) return allUntil
        // An expired entry reports null rather than a past time.
        return peers[peer]?.first?.takeIf { it > now }
    }

    companion object {
        /** First hit waits a minute; also the minimum of any hold. */
        const val FIRST_HOLD_MS = 60_000L

        /** Ceiling of the strike backoff: 30 minutes. */
        const val MAX_HOLD_MS = 30L * 60_000L

        /** A strike is forgotten after 6 hours without a new one. */
        const val FORGET_MS = 6L * 60L * 60_000L

        /** Cap on the number of tracked peers. */
        const val MAX_PEERS = 1_000

        /**
         * Matched by exact string equality; LIMIT_RECIPIENTS, null or any other label falls
         * through to the per-peer hold.
         */
        const val LIMIT_MESSAGES = "messages"
        const val LIMIT_RECIPIENTS = "recipients"

        /**
         * Next absolute hold-until for a fresh 429: the strike backoff (doubling from
         * [FIRST_HOLD_MS], capped at [MAX_HOLD_MS]), cut short by the relay's [until] if that
         * is earlier, but never shorter than [now] + [FIRST_HOLD_MS].
         */
        fun holdUntil(until: Long?, strikes: Int, now: Long): Long {
            // Strikes are clamped to 1..6, so the shift is at most 5 and cannot overflow: 1, 2, 4,
            // 8 and 16 minutes, then 32 capped to 30.
            val exponent = (strikes.coerceIn(1, 6) - 1)
            val backoff = (FIRST_HOLD_MS shl exponent).coerceAtMost(MAX_HOLD_MS)
            // A 4-minute backoff with Retry-After 90 s away gives 90 s, and a Retry-After 10 s
            // away is raised to the 60 s floor. Retry-After never lengthens the backoff.
            return maxOf(
                now + FIRST_HOLD_MS,
                (now + backoff).coerceAtMost(until ?: Long.MAX_VALUE),
            )
        }
    }
}
