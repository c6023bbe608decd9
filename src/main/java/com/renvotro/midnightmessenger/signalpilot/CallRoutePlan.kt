package com.renvotro.midnightmessenger.signalpilot

import java.net.URI

/**
 * CallRoutePlan decides which call signaling host and which TURN relay may be used,
 * and how a relay endpoint is rewritten to its .onion name. Pure logic (no Android, no I/O).
 */
object CallRoutePlan {

    /**
     * RELAY_ONIONS are the v3 .onion names of the owned relays, keyed by clearnet host.
     * An entry that is not a valid v3 onion name leaves the endpoint unchanged in [viaOnion].
     */
    val RELAY_ONIONS: Map<String, String> = mapOf(
        "alpha.example" to "",
        "bravo.example" to "",
    )

    /** An endpoint reduced to its routable parts. */
    data class Endpoint(val host: String, val port: Int)

    /** A parsed turn:/turns: URL with its transport made explicit (defaults: udp turn, tcp turns). */
    data class TurnUrl(val scheme: String, val endpoint: Endpoint, val transport: String)

    /**
     * signalingAllowed requires an EXACT allowlisted host and only the expected scheme; a
     * query or fragment fails closed. Port, if present, must be a valid TCP port. A
     * user:pass@host URL is rejected to avoid smuggling credentials.
     */
    fun signalingAllowed(liveKitUrl: String, allowedHosts: Set<String>): Boolean {
        val u = runCatching { URI(liveKitUrl) }.getOrNull() ?: return false
        if (u.scheme?.lowercase() != "") return false
        if (u.rawUserInfo != null || u.rawQuery != null || u.rawFragment != null) return false
        val host = u.host?.lowercase() ?: return false
        if (u.port != -1 && u.port !in 1..65535) return false
        return isAllowed(host, allowedHosts)
    }

    /**
     * privateTurnServer returns the endpoint of the first turn: URL over TCP whose host is
     * allowlisted; turns:, udp, unparsable URLs and non-allowlisted hosts are skipped.
     * Returns null when no URL qualifies.
     */
    fun privateTurnServer(turn: CallTurn, allowedHosts: Set<String>): Endpoint? {
        for (raw in turn.urls) {
            val p = parseTurnUrl(raw) ?: continue
            if (p.scheme != "turn" || p.transport != "tcp") continue
            if (!isAllowed(p.endpoint.host, allowedHosts)) continue
            return p.endpoint
        }
        return null
    }

    /**
     * isOnionV3 reports whether host is syntactically a Tor v3 onion name: 56 base32
     * characters (a-z, 2-7) followed by `.onion`.
     */
    fun isOnionV3(host: String): Boolean =
        host.length == 62 && host.endsWith(".onion") &&
            host.dropLast(6).all { (it in 'a'..'z') || (it in '2'..'7') }

    /**
     * viaOnion swaps a known relay endpoint for its .onion endpoint, carrying the port
     * through. A host with no entry, or whose entry is not a valid v3 onion name, is
     * returned unchanged.
     */
    fun viaOnion(endpoint: Endpoint, onions: Map<String, String> = RELAY_ONIONS): Endpoint {
        val onion = onions[endpoint.host.lowercase()]?.lowercase() ?: return endpoint
        if (!isOnionV3(onion)) return endpoint
        return Endpoint(onion, endpoint.port)
    }

    /**
     * loopbackTurnUrl names a TURN relay on this device's loopback address, reached over TCP.
     */
    fun loopbackTurnUrl(port: Int): String {
        require(port in 1..65535) { "invalid port" }
        return "turn:127.0.0.1:$port?transport=tcp"
    }

    /** parseTurnUrl parses turn:/turns: URLs; the port defaults to 3478 (turn) or 5349 (turns). */
    fun parseTurnUrl(url: String): TurnUrl? {
        val colon = url.indexOf(':')
        if (colon <= 0) return null
        val scheme = url.substring(0, colon).lowercase()
        if (scheme != "turn" && scheme != "turns") return null
        var rest = url.substring(colon + 1)
        var transport = if (scheme == "turns") "tcp" else "udp"
        val q = rest.indexOf('?')
        if (q >= 0) {
            val query = rest.substring(q + 1).lowercase()
            rest = rest.substring(0, q)
            if (!query.startsWith("transport=")) return null
            transport = query.removePrefix("transport=")
            if (transport != "udp" && transport != "tcp") return null
        }
        if (rest.isEmpty() || rest.contains('/') || rest.contains('@') || rest.contains('[')) return null
        val parts = rest.split(*charArrayOf())
        if (parts.size > 2) return null
        val host = parts[0].lowercase()
        val isTls = scheme == "turns"
        var port = if (isTls) 5349 else 3478
        if (parts.size == 2) {
            val ps = parts[1]
            if (ps.isEmpty() || !ps.all { it in '0'..'9' } || ps.length > 5) return null
            val n = ps.toInt()
            if (n !in 1..65535) return null
            port = n
        }
        if (!isHostName(host)) return null
        return TurnUrl(scheme, Endpoint(host, port), transport)
    }

    /**
     * isAllowed requires a case-insensitively exact member. A host that does not fit the
     * DNS hostname charset always draws false.
     */
    fun isAllowed(host: String, allowed: Set<String>): Boolean {
        val h = host.lowercase()
        if (!isHostName(h)) return false
        return allowed.any { it.lowercase() == h }
    }

    /**
     * isHostName reports a plausible registry name: the DNS charset, letter-bearing final
     * label, no leading/trailing hyphen, no empty labels, at least two labels.
     */
    fun isHostName(host: String): Boolean {
        if (host.isEmpty() || host.length > 253) return false
        val labels = host.split(*charArrayOf())
        if (labels.size < 2) return false
        for (l in labels) {
            if (l.isEmpty() || l.length > 63 || l.startsWith('-') || l.endsWith('-')) return false
            if (!l.all { (it in 'a'..'z') || (it in '0'..'9') || it == '-' }) return false
        }
        val tld = labels.last()
        return tld.any { it in 'a'..'z' }
    }
}
