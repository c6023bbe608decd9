package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.signalpilot.LoftHopTransport
import com.renvotro.midnightmessenger.signalpilot.RelayClient

/**
 * The route of the last send: the relay cell that handled it and this
 * phone's home cell.
 */
object LoftRoute {
    /** How long after the last send the route counts as active. */
    const val ACTIVE_MS: Long = 2 * 60_000L

    /** A cell on the route and its region label, if known. */
    class Leg(val id: String, val region: String?)

    /** [relay] null = the last send named no relay cell.
     * [home] null = no network status with a cell id is in hand.
     * [active] = the last send happened within [ACTIVE_MS]. */
    class Route(val relay: Leg?, val home: Leg?, val active: Boolean)

    fun of(
        last: LoftHopTransport.LastSend?,
        network: RelayClient.NetworkStatus?,
        nowMs: Long,
    ): Route? {
        /**
         * Without a last send there is no route, even when the network status is known.
         */
        if (last == null) return null
        // This phone's home cell, from the network snapshot.
        val home = network?.cellId?.let { Leg(it, network.cellRegion?.label) }
        // Match the relay inside the last network snapshot to get its region.
        val handled = last.relayCell?.let { cid ->
            Leg(cid, network?.peers?.firstOrNull { it.id == cid }?.region?.label)
        }
        /**
         * A negative gap, where the send time is after nowMs, is inactive. The bound is inclusive:
         * atMs 1_000 and nowMs 121_000 gives 120_000, which is active, while 121_001 is not.
         */
        return Route(handled, home, (nowMs - last.atMs) in 0..ACTIVE_MS)
    }
}
