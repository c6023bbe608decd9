package com.renvotro.midnightmessenger.signal

/**
 * the pure lifecycle rules of a call: phase transitions, which failed calls are told to the
 * peer, and the bound on CONNECTING.
 */
object CallLifecycle {
    /** bound on CONNECTING for an ordinary route. */
    const val CONNECT_LIMIT_MS = 30_000L

    /** how long the ENDED phase stays shown. */
    const val ENDED_SHOWN_MS = 4_000L

    /** bound on CONNECTING over a private route. */
    const val PRIVATE_CONNECT_LIMIT_MS = 90_000L

    /** a call is "live" until it reaches ENDED; nothing new can stack onto it. */
    fun live(phase: CallPhase?): Boolean = phase != null && phase != CallPhase.ENDED

    /**
     * the shared transition table. PLACE/OFFER_IN start fresh from nothing but never clobber a
     * live call; ANSWERED starts connecting from either side; END lands on ENDED from any
     * phase; DISMISS clears ENDED.
     */
    fun next(phase: CallPhase?, event: CallEvent): CallPhase? = when (event) {
        // a call parked in ENDED is not live, so PLACE or OFFER_IN replaces it without waiting for
        // DISMISS.
        CallEvent.PLACE ->
            if (live(phase)) phase else CallPhase.CALLING_OUT
        CallEvent.OFFER_IN ->
            if (live(phase)) phase else CallPhase.RINGING_IN
        CallEvent.ANSWERED ->
            if (phase == CallPhase.RINGING_IN || phase == CallPhase.CALLING_OUT)
                CallPhase.CONNECTING else phase
        CallEvent.CONNECTED ->
            if (phase == CallPhase.CONNECTING || phase == CallPhase.CALLING_OUT)
                CallPhase.IN_CALL else phase
        CallEvent.END ->
            if (phase == null) null else CallPhase.ENDED
        CallEvent.DISMISS ->
            if (phase == CallPhase.ENDED) null else phase
    }

    /**
     * whether a call end tells the peer: only a genuine failure ([failed]) of a 1:1 call that
     * was calling out, connecting or in call.
     */
    fun tellsPeerOnFailure(phase: CallPhase?, failed: Boolean, group: Boolean): Boolean =
        failed && !group && (
            phase == CallPhase.CALLING_OUT ||
                phase == CallPhase.CONNECTING ||
                phase == CallPhase.IN_CALL
            )

    /**
     * the CONNECTING bound for the current route. `null` when not in CONNECTING, or when a
     * private route already failed.
     */
    fun connectLimitMs(phase: CallPhase?, privateRoute: Boolean, privateRouteFailed: Boolean): Long? {
        // once a private route has failed no bound applies, so the caller gets null even while
        // connecting.
        if (phase != CallPhase.CONNECTING || privateRouteFailed) return null
        // e.g. connecting over a private route waits 90000 ms, an ordinary route 30000 ms.
        return if (privateRoute) PRIVATE_CONNECT_LIMIT_MS else CONNECT_LIMIT_MS
    }
}
