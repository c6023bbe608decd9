package com.renvotro.midnightmessenger.signalpilot

/**
 * Staleness windows deciding whether a call offer may still ring.
 */
object CallFreshness {
    /** Max age an offer may have and still ring. */
    const val RING_WINDOW_MS = 45_000L

    /** Extra allowance beyond the ring window for the relay's receive time. */
    const val RELAY_GRACE_MS = 15_000L

    /** Tolerance for clock differences between the two ends. */
    const val CLOCK_SKEW_MS = 2 * 60_000L

    /**
     * Whether a call offer should ring: its send time within the skewed
     * ring window and, when known, the relay's receive time recent enough.
     */
    fun offerRings(now: Long, sentAt: Long, relayReceivedAt: Long?): Boolean {
        val age = now - sentAt
        // This outer bound allows send ages from -120000 to 165000 ms.
        if (age < -CLOCK_SKEW_MS || age > RING_WINDOW_MS + CLOCK_SKEW_MS) {
            return false
        }
        if (relayReceivedAt == null) {
            // Without a relay time, the offer must be at most 45000 ms old. A sender clock up to
            // 120000 ms ahead still rings.
            return age <= RING_WINDOW_MS
        }
        val relayAge = now - relayReceivedAt
        // A known relay time allows older sends. An offer sent 150 s ago that the relay received
        // 50 s ago still rings.
        return relayAge >= -CLOCK_SKEW_MS && relayAge <= RING_WINDOW_MS + RELAY_GRACE_MS
    }
}
