package com.renvotro.midnightmessenger.signal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull

object CallRing {
    const val WAIT_MS = 1500L

    // Default scope for ring requests; they keep running after the wait ends.
    private val background = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Rings [peer] for [callId] before the offer is sent, unless [isBlocked]
     * reports the peer as blocked. Waits at most [waitMs] for the outcome.
     * A block check that throws counts as blocked, a ring that throws as failed.
     */
    suspend fun ringBeforeOffer(
        peer: String,
        callId: String,
        isBlocked: (String) -> Boolean,
        ring: (String, String) -> Boolean,
        waitMs: Long = WAIT_MS,
        scope: CoroutineScope = background,
    ): RingOutcome {
        // The request runs in [scope], not in the caller, so a timeout does not cancel it. A ring
        // may still go out after TIMED_OUT is returned.
        val request = scope.async {
            // If the block check throws, the result defaults to true. An unknown block state
            // therefore never leads to a ring.
            if (runCatching { isBlocked(peer) }.getOrDefault(true)) {
                RingOutcome.BLOCKED
            } else if (runCatching { ring(peer, callId) }.getOrDefault(false)) {
                RingOutcome.ASKED
            } else {
                RingOutcome.FAILED
            }
        }
        // The request always yields a non-null outcome, so null here can only mean that [waitMs]
        // ran out.
        return withTimeoutOrNull(waitMs) { request.await() } ?: RingOutcome.TIMED_OUT
    }
}
