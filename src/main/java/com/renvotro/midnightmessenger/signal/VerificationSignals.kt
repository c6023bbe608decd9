package com.renvotro.midnightmessenger.signal

import kotlinx.coroutines.flow.MutableStateFlow

/** Pushes the "verification returned" edge to the UI layer. A counter lets
 *  every collector see each new return exactly once, including a second return
 *  that arrives before the first one is handled (equal StateFlow values would
 *  otherwise not be emitted again). */
object VerificationSignals {
    /**
     * Starts equal to the handled mark, so nothing is consumed before the first return.
     */
    val returned = MutableStateFlow(0L)

    /** Counts verification-open REQUESTS (never reset) so a fresh screen can
     *  catch a request that fired while it was closed. */
    val openRequested = MutableStateFlow(0L)

    fun markReturned() {
        // Each increment is a new value, so the StateFlow emits again even for back-to-back
        // returns.
        returned.value++
        // A return also counts as a request to open verification.
        openRequested.value++
    }

    /** Ask the open screen to start verification. */
    fun requestOpen() {
        openRequested.value++
    }

    // High-water marks: synchronized so two collectors on different dispatchers
    // cannot consume the same counts, so a handled edge is consumed exactly
    // once and a second return can never be silently skipped.
    private var handledOpen = 0L
    private var handledReturn = 0L

    @Synchronized
    fun consumeOpen(): Boolean {
        val now = openRequested.value
        // The counters only grow, so several requests since the last consume collapse into one
        // true.
        if (now <= handledOpen) return false
        handledOpen = now
        return true
    }

    @Synchronized
    fun consumeReturn(): Boolean {
        val now = returned.value
        if (now <= handledReturn) return false
        handledReturn = now
        return true
    }
}
