package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.R

/**
 * The chat-list header banner, decided by a pure rule (no Compose, no Android).
 *
 * CONNECTING wins whenever it is asked for; OFFLINE only fires once the outage itself has
 * lasted longer than [GRACE_MS], so a short blip shows nothing.
 */
object ChatsHeaderBanner {

    enum class State { NONE, OFFLINE, CONNECTING }

    /** How long an outage must last before the OFFLINE banner shows. */
    const val GRACE_MS = 5_000L

    /**
     * @param hideIpConnecting when true, the CONNECTING banner is shown regardless of the outage.
     * @param down        whether the connection is currently down.
     * @param downForMs   how long this outage has been going.
     * @see GRACE_MS
     */
    fun decide(
        hideIpConnecting: Boolean,
        down: Boolean,
        downForMs: Long,
    ): State = when {
        // Checked first, so CONNECTING wins even over an outage already past the grace period.
        hideIpConnecting -> State.CONNECTING

        // The comparison is strict: 5000 ms down still gives NONE and 5001 ms gives OFFLINE. When
        // down is false, downForMs is ignored.
        down && downForMs > GRACE_MS -> State.OFFLINE

        else -> State.NONE
    }

    /**
     * @return false for NO_CONNECTION, CONNECTING and LOFT_UNREACHABLE, true for every other
     *   connection state.
     */
    fun stripShows(state: ConnectionBanner.State): Boolean =
        state != ConnectionBanner.State.NO_CONNECTION
            && state != ConnectionBanner.State.CONNECTING
            && state != ConnectionBanner.State.LOFT_UNREACHABLE

    /** Headline string for a visible banner, or null when hidden — thin resource lookup, no logic. */
    fun title(state: State): Int? = when (state) {
        // This when is an expression, so a new State fails to compile until both title and detail
        // map it.
        State.NONE -> null
        State.OFFLINE -> R.string.chatlist_banner_offline_title
        State.CONNECTING -> R.string.chatlist_banner_connecting_title
    }

    /** Body string for a visible banner, or null when hidden — thin resource lookup, no logic. */
    fun detail(state: State): Int? = when (state) {
        State.NONE -> null
        State.OFFLINE -> R.string.chatlist_banner_offline_detail
        State.CONNECTING -> R.string.chatlist_banner_connecting_detail
    }
}
