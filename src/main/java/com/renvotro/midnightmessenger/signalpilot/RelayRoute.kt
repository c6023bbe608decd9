package com.renvotro.midnightmessenger.signalpilot

import java.net.InetSocketAddress
import java.net.Proxy

/**
 * Chooses the Proxy a relay socket is dialled through, rather than leaving it to
 * the host process's global default.
 */
fun interface RelayRoute {
    @Throws(RelayException::class)
    fun proxy(): Proxy

    companion object {
        val DIRECT: RelayRoute = RelayRoute { Proxy.NO_PROXY }

        /** The route in use; DIRECT until set. */
        @JvmStatic
        @Volatile var default: RelayRoute = DIRECT

        /** The error code thrown while hiding the IP is on but the tunnel has no port yet. */
        const val CONNECTING_PRIVATELY = "private_route_connecting"

        /** An HTTP proxy on the local tunnel port. */
        fun httpTunnel(port: Int): Proxy {
            require(port in 1..65535) { "invalid tunnel port" }
            return Proxy(Proxy.Type.HTTP, InetSocketAddress("", port))
        }

        /**
         * DIRECT when hiding the IP is off. When it is on but the tunnel has no
         * valid port, the connect fails with [CONNECTING_PRIVATELY] rather than
         * going DIRECT.
         */
        fun hideIp(enabled: () -> Boolean, tunnelPort: () -> Int?): RelayRoute = RelayRoute {
            if (!enabled()) return@RelayRoute Proxy.NO_PROXY
            val port = tunnelPort()?.takeIf { it in 1..65535 }
                ?: throw RelayException(0, CONNECTING_PRIVATELY)
            httpTunnel(port)
        }
    }
}
