package com.renvotro.midnightmessenger.signal

/**
 * Decides what happens to a call when its connection is lost: rejoin, end,
 * or wait for a peer that may come back.
 *
 * Pure and deterministic: the current time and every observation are inputs.
 */
object CallContinuity {

    /** How long a lost connection may last before the call is given up. */
    const val WINDOW_MS = 60_000L

    /** How many times one call may rejoin. */
    const val MAX_REJOINS = 1

    /** How long a dropped call's reason stays up. */
    const val DROPPED_SHOWN_MS = 10_000L

    /**
     * Entries are compared after normalising, so they are written in upper case with no
     * underscores or spaces.
     */
    private val onPurpose = setOf("CLIENTINITIATED", "CANCELLED")
    private val removed = setOf("PARTICIPANTREMOVED", "ROOMDELETED", "ROOMCLOSED", "USERREJECTED", "USERUNAVAILABLE")

    /**
     * Why our end of the room went away, read out of the disconnect reason.
     * Only [NETWORK] is worth trying to repair.
     */
    enum class Loss { ON_PURPOSE, REMOVED, NETWORK }

    /**
     * @param reason the disconnect reason, or null when unknown; case,
     *   underscores and spaces are ignored
     */
    fun loss(reason: String?): Loss {
        // Normalising makes "CLIENT_INITIATED", "client initiated" and "ClientInitiated" all
        // match. A null reason becomes empty and so counts as NETWORK.
        val r = (reason ?: "").uppercase().replace("_", "").replace(" ", "")
        return when {
            // The call was ended deliberately.
            r in onPurpose -> Loss.ON_PURPOSE
            // The room is gone or we were turned away.
            r in removed -> Loss.REMOVED
            // Everything else is treated as a network problem.
            else -> Loss.NETWORK
        }
    }

    /** What to do when our connection to the room is lost. */
    enum class RoomLost { REJOIN, END }

    /**
     * The rejoin decision.
     *
     * @param reconnectingForMs how long the connection has been reconnecting,
     *   or null if it is not
     */
    fun roomLost(loss: Loss, inCall: Boolean, rejoins: Int, reconnectingForMs: Long?): RoomLost = when {
        // The checks run in order, so only a network loss in a live call with rejoins left reaches
        // the time check.
        loss != Loss.NETWORK -> RoomLost.END // on purpose / removed: the call is over
        !inCall -> RoomLost.END // not in a call
        // With MAX_REJOINS = 1, a call with 0 rejoins may rejoin once, and the next loss ends it.
        rejoins >= MAX_REJOINS -> RoomLost.END // already rejoined as often as allowed
        // Reconnecting has already lasted the whole window.
        reconnectingForMs != null && reconnectingForMs >= WINDOW_MS -> RoomLost.END
        else -> RoomLost.REJOIN
    }

    /** What to do when a participant was announced gone mid-call. */
    enum class PeerGone { HUNG_UP, MAYBE_BACK }

    /**
     * A peer lost to a network problem during a call may come back; any other
     * leave is a hang-up.
     */
    fun peerGone(loss: Loss, inCall: Boolean): PeerGone =
        if (inCall && loss == Loss.NETWORK) PeerGone.MAYBE_BACK else PeerGone.HUNG_UP

    /** Whether an outage that began at [sinceMs] has outlasted [WINDOW_MS] by [nowMs]. */
    fun expired(sinceMs: Long?, nowMs: Long): Boolean =
        sinceMs != null && nowMs - sinceMs >= WINDOW_MS

    /** How long [end]'s reason may stay on screen. */
    fun shownMs(end: CallEnd?): Long = if (end == CallEnd.DROPPED) DROPPED_SHOWN_MS else 4_000L

    /** A notice for a reconnect transition. */
    enum class Cue { STARTED, BACK }

    /**
     * The cue for a call-state transition, or null for none.
     *
     * Only transitions within the same call that is live before and after
     * count: [Cue.STARTED] when reconnecting begins, [Cue.BACK] when it ends.
     */
    fun cue(
        beforeInCall: Boolean, beforeReconnecting: Boolean,
        afterInCall: Boolean, afterReconnecting: Boolean,
        sameCall: Boolean,
    ): Cue? = when {
        // A new call, or one not live on both sides, gets no cue, so joining or leaving never
        // shows as a reconnect.
        !(sameCall && beforeInCall && afterInCall) -> null
        !beforeReconnecting && afterReconnecting -> Cue.STARTED
        beforeReconnecting && !afterReconnecting -> Cue.BACK
        else -> null
    }
}
