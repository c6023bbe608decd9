package com.renvotro.midnightmessenger.signalpilot

import java.net.URI

/**
 * The relay origin a client's credentials are bound to. A token is only ever sent to the origin
 * it was issued for, so the origin must be a well-formed HTTPS one (plain HTTP only on this
 * machine or a Tailscale address, as [RelayClient] itself allows).
 */
object Credentials {
    /** "scheme://host[:port]" of [baseUrl]; IllegalArgumentException when it is not a usable relay origin. */
    fun originOf(baseUrl: String): String {
        val uri = runCatching { URI(baseUrl.trim()) }.getOrNull()
            ?: throw IllegalArgumentException("relay URL is malformed")
        val scheme = uri.scheme?.lowercase()
        val host = uri.host?.lowercase()
        require(host != null && host.isNotEmpty()) { "relay URL has no host" }
        require(uri.userInfo == null) { "relay URL must not carry a user" }
        val local = host == "localhost" || host == "::1" || host == "[::1]"
        require(scheme == "https" || (scheme == "http" && (local || tailscale(host)))) { "relay must use HTTPS" }
        return if (uri.port == -1) "$scheme://$host" else "$scheme://$host:${uri.port}"
    }

    /** A Tailscale (CGNAT 100.64.0.0/10) address. */
    private fun tailscale(host: String): Boolean {
        val octets = host.split('.').mapNotNull { it.toIntOrNull() }
        return octets.size == 4 && octets[0] == 100 && octets[1] in 64..127
    }
}
