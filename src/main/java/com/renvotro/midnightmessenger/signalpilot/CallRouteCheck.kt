package com.renvotro.midnightmessenger.signalpilot

import java.util.Locale

/**
 * Pure mapping + one-line verdict for the call-route test, with no
 * Android/browser dependency.
 *
 * The verdict line reads: "TURN UDP ok (1.4 s) · TURN TLS ok (1.4 s) ·
 * calls can connect" / "no TURN server from your Loft" / "not run (why)".
 * "calls can connect" means at least one TURN route answered; "all routes
 * work" means every tested route answered.
 */
object CallRouteCheck {
    /** A TURN url's transport label as a support reading names it:
     *  "TLS 5349", "TCP 3478", "UDP 3478". */
    fun label(url: String): String? {
        val lower = url.lowercase()
        val tls = lower.startsWith("turns:")
        if (!tls && !lower.startsWith("turn:")) return null
        val rest = lower.substringAfter(':')
        // "turn:host:3478?transport=tcp" yields "3478"; with no port, "turn:host" yields "" and
        // the default below applies.
        val authority = rest.substringBefore('?').substringAfterLast(':', "")
        val port =
            authority.toIntOrNull()?.takeIf { it in 1..65535 } ?: (if (tls) 5349 else 3478)
        val proto = Regex("[?&]transport=(udp|tcp)").find(rest)?.groupValues?.get(1) ?: "udp"
        return when {
            tls -> "TLS $port"
            proto == "tcp" -> "TCP $port"
            else -> "UDP $port"
        }
    }

    /** One region's TURN allocate results. `results == null` means the
     *  region could not be reached at all; an empty list means reached but
     *  no TURN server came back. */
    data class RegionResults(
        val region: String,
        val results: List<Result>?,
    )

    /** The verdict for a single-region test. */
    fun line(results: List<Result>): String {
        /**
         * Checked first because all{} on an empty list is true and would read "all routes work".
         */
        if (results.isEmpty()) return "Call route test: no TURN server from your Loft"
        /**
         * Results whose url has no TURN label are left out of the text but still count toward the
         * verdict.
         */
        val legs = results.mapNotNull(::routeText)
        val verdict = when {
            results.all { it.ok } -> "all routes work"
            results.any { it.ok } -> "calls can connect"
            else -> "no TURN route works from this network"
        }
        return "Call route test: TURN ${legs.joinToString(" · ")} · $verdict"
    }

    /** The verdict across every region the test covered. A single region
     *  (or none) keeps the classic line; two or more regions get one part
     *  per region in the line. A region that did not answer surfaces its
     *  failure instead of disappearing from the tally. */
    fun regionsLine(regions: List<RegionResults>): String {
        if (regions.size <= 1) {
            // One region whose results are null reports "not run"; an empty list still gets the
            // "no TURN server" line.
            return regions.firstOrNull()?.results?.let(::line)
                ?: notRun("call_server_unreachable")
        }
        val reached = regions.flatMap { it.results ?: emptyList() }
        val parts =
            regions.map { region ->
                val name = CallRegions.normalize(region.region) ?: "unknown"
                when (val results = region.results) {
                    null -> "$name not reached"
                    else -> {
                        if (results.isEmpty()) {
                            "$name no TURN server"
                        } else {
                            val legs = results.mapNotNull(::routeText)
                            "$name TURN ${legs.joinToString(" · ")}"
                        }
                    }
                }
            }
        val verdict =
            when {
                // "All routes work" needs at least one result, every result ok and every region
                // reached, so one unreached region drops the verdict to "calls can connect" at
                // best.
                reached.isNotEmpty() && reached.all { it.ok } &&
                    regions.all { it.results != null } -> "all routes work"
                reached.any { it.ok } -> "calls can connect"
                else -> "no TURN route works from this network"
            }
        return "Call route test: ${parts.joinToString(" · ")} · $verdict"
    }

    private fun routeText(result: Result): String? {
        val name = label(result.url) ?: return null
        return "$name ${if (result.ok) "ok (${seconds(result.ms)})" else "no answer"}"
    }

    data class Result(val url: String, val ok: Boolean, val ms: Long)

    /**
     * Locale.ROOT keeps a dot as decimal separator: 1400 ms gives "1.4 s".
     */
    private fun seconds(ms: Long): String = "%.1f s".format(Locale.ROOT, ms / 1000.0)

    fun notRun(why: String): String = "Call route test: not run (${CallDiagnostics.safeWord(why)})"
}
