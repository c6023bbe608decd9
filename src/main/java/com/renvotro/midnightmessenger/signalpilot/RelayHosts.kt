package com.renvotro.midnightmessenger.signalpilot

import java.util.Locale

/**
 * The one place that names the relay's hosts.
 *
 * Checks that judge a configured URL or host run the value through
 * [canonical], [canonicalHost] or [canonicalService], which fold the legacy host
 * into the primary. [fallback] offers the legacy origin for a primary URL until
 * [FALLBACK_ENDS_AT].
 */
object RelayHosts {
    const val PRIMARY = "relay.lanternline.example"
    const val LEGACY = "relay.quietharbor.example"

    /**
     * After this instant [fallback] returns null. 1798761600 is
     * 2027-01-01T00:00:00Z.
     */
    const val FALLBACK_ENDS_AT = 1_798_761_600_000L

    /** Both relay hosts. */
    val ALL = setOf(PRIMARY, LEGACY)

    const val PRIMARY_URL = "https://$PRIMARY"

    /** The legacy origin for a primary-host URL, or null once the window closes. */
    fun fallback(url: String, nowMs: Long = System.currentTimeMillis()): String? {
        if (nowMs >= FALLBACK_ENDS_AT) return null
        val (_, host, rest) = split(url) ?: return null
        if (host != PRIMARY) return null
        return "https://$LEGACY$rest"
    }

    /**
     * Split an `https://` URL into its scheme, host and the rest (path+query+
     * fragment, byte-exact). Returns null when the URL is not https or its host
     * part carries a port or user info.
     */
    private fun split(url: String): Triple<String, String, String>? {
        if (!url.regionMatches(0, "https://", 0, 8, ignoreCase = true)) return null
        val after = url.substring(8)
        val hostEnd = after.indexOfFirst { it == '/' || it == '?' || it == '#' }
            .let { if (it < 0) after.length else it }
        val host = after.substring(0, hostEnd)
        if (host.contains(':') || host.contains('@')) return null
        return Triple(
            url.substring(0, 8),
            host.lowercase(Locale.ROOT).trimEnd(*charArrayOf()),
            after.substring(hostEnd),
        )
    }

    /** The canonical origin+path. Anything that is not a bare https host+path is returned as is. */
    fun canonical(url: String): String {
        val (_, host, rest) = split(url) ?: return url
        return if (host == LEGACY) "$PRIMARY_URL$rest" else url
    }

    /** The canonical form of a BARE host, for the comparisons that already have one. */
    fun canonicalHost(host: String?): String? =
        host?.lowercase(Locale.ROOT)?.trimEnd(*charArrayOf())
            ?.let { if (it == LEGACY) PRIMARY else it }

    /**
     * Fold the LEGACY host to the primary at the start of a `wss://` or `turn:`
     * URI. Everything after the host is left byte-exact.
     */
    fun canonicalService(url: String): String =
        SERVICE.find(url)?.let { m ->
            val host = m.range
            url.replaceRange(host.first, host.last + 1, m.groupValues[1].lowercase(Locale.ROOT) + PRIMARY)
        } ?: url

    private val SERVICE = Regex(
        "^(wss://|turn:)relay\\.quietharbor\\.example(?=[:/?]|$)",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Same originating relay, across the legacy→primary fold, compared without
     * regard to case.
     */
    fun sameOrigin(a: String, b: String): Boolean =
        canonical(a.trimEnd(*charArrayOf())).equals(canonical(b.trimEnd(*charArrayOf())), ignoreCase = true)
}
