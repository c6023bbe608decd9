/*
 * Unit tests for ConnectionBanner's pure decisions, with no Android runner. decide maps three
 * flags and a SendHealth to a banner state. text and waitingReason map a state to string
 * resources. waiting builds a SendHealth with two messages waiting and a chosen FlushStop.
 */
package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.FlushStop
import com.renvotro.midnightmessenger.signalpilot.SendHealth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Job: the connection strip above chats and the waiting-to-send reason, as rememberConnectionBanner decides them. */
class ConnectionBannerTest {
    /**
     * Two messages waiting, false in the third place, relayDown false unless given.
     */
    private fun waiting(stop: FlushStop, relayDown: Boolean = false) = SendHealth(2, stop, false, relayDown)

    @Test
    fun stripNamesWhyMessagesWait() {
        // Every state, used below to check that each state's text is distinct.
        val s = ConnectionBanner.State.entries
        // The network outranks everything, then Tor, then a relay that is down, then the back-online note.
        assertEquals(ConnectionBanner.State.NO_CONNECTION, ConnectionBanner.decide(false, true, true, waiting(FlushStop.NETWORK, true)))
        // With the network up and the second flag set, CONNECTING wins even with the relay down.
        assertEquals(ConnectionBanner.State.CONNECTING, ConnectionBanner.decide(true, true, true, waiting(FlushStop.DONE, true)))
        // Second flag clear and relay down gives LOFT_UNREACHABLE.
        assertEquals(ConnectionBanner.State.LOFT_UNREACHABLE, ConnectionBanner.decide(true, false, true, waiting(FlushStop.DONE, true)))
        // Relay not down and the third flag set gives BACK_ONLINE, even though the last pass
        // stopped on RELAY_BUSY.
        assertEquals(ConnectionBanner.State.BACK_ONLINE, ConnectionBanner.decide(true, false, true, waiting(FlushStop.RELAY_BUSY)))
        assertEquals(ConnectionBanner.State.RELAY_BUSY, ConnectionBanner.decide(true, false, false, waiting(FlushStop.MOVED)))
        // One waiting with true as the third SendHealth value gives DAY_ONE.
        assertEquals(ConnectionBanner.State.DAY_ONE, ConnectionBanner.decide(true, false, false, SendHealth(1, FlushStop.DONE, true)))
        // Nothing waiting: no strip, whatever stopped the last pass.
        assertEquals(ConnectionBanner.State.NONE, ConnectionBanner.decide(true, false, false, SendHealth(0, FlushStop.NETWORK, true)))
        assertNull(ConnectionBanner.text(ConnectionBanner.State.NONE))
        assertEquals(R.string.conn_banner_loft_unreachable, ConnectionBanner.text(ConnectionBanner.State.LOFT_UNREACHABLE))
        assertEquals(R.string.conn_waiting_loft, ConnectionBanner.waitingReason(ConnectionBanner.State.LOFT_UNREACHABLE))
        // Every state but NONE has text and no two share a string, so the distinct texts number
        // one less than the states.
        assertEquals(s.size - 1, s.mapNotNull { ConnectionBanner.text(it) }.toSet().size)
    }
}
