package com.renvotro.midnightmessenger.signal

import androidx.annotation.StringRes
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.FlushStop
import com.renvotro.midnightmessenger.signalpilot.SendHealth

/**
 * The connection strip above chats, decided by a pure rule from the network, Tor, the
 * back-online moment and the outbox's send health.
 */
object ConnectionBanner {

    enum class State { NONE, NO_CONNECTION, CONNECTING, LOFT_UNREACHABLE, RELAY_BUSY, DAY_ONE, BACK_ONLINE }

    /**
     * No network wins, then a Tor route that does not connect, then a relay reported down; the
     * back-online note shows next. Otherwise only waiting messages raise a state, named by why
     * the last send pass stopped.
     */
    fun decide(online: Boolean, torNotConnecting: Boolean, backOnline: Boolean, health: SendHealth?): State = when {
        !online -> State.NO_CONNECTION
        torNotConnecting -> State.CONNECTING
        health?.relayDown == true -> State.LOFT_UNREACHABLE
        backOnline -> State.BACK_ONLINE
        health == null || health.waiting <= 0 -> State.NONE
        health.lastStop == FlushStop.NETWORK -> State.CONNECTING
        health.lastStop == FlushStop.RELAY_BUSY || health.lastStop == FlushStop.MOVED -> State.RELAY_BUSY
        health.lastStop == FlushStop.DAY_ONE || health.dayOneAll -> State.DAY_ONE
        else -> State.NONE
    }

    /** The strip's words for [state]; null for [State.NONE]. */
    @StringRes
    fun text(state: State): Int? = when (state) {
        State.NONE -> null
        State.NO_CONNECTION -> R.string.conn_banner_offline
        State.CONNECTING -> R.string.conn_banner_connecting
        State.LOFT_UNREACHABLE -> R.string.conn_banner_loft_unreachable
        State.RELAY_BUSY -> R.string.conn_banner_relay_busy
        State.DAY_ONE -> R.string.conn_banner_day_one
        State.BACK_ONLINE -> R.string.conn_banner_back_online
    }

    /** Why a message is still waiting to send, for the waiting dialog. */
    @StringRes
    fun waitingReason(state: State): Int = when (state) {
        State.NO_CONNECTION -> R.string.conn_waiting_offline
        State.CONNECTING -> R.string.conn_waiting_connecting
        State.LOFT_UNREACHABLE -> R.string.conn_waiting_loft
        State.RELAY_BUSY -> R.string.conn_waiting_busy
        State.DAY_ONE -> R.string.conn_waiting_day_one
        State.NONE, State.BACK_ONLINE -> R.string.conn_waiting_soon
    }
}
