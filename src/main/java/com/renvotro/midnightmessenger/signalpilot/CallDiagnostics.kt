package com.renvotro.midnightmessenger.signalpilot

import java.math.BigInteger
import java.util.Locale
import kotlin.math.abs

// Call diagnostics built from flattened WebRTC stats reports.
//
// Outputs:
//   • [line]       — one bounded `Call: …` line: "connected in 2.4 s · direct (UDP) · rtt 48 ms ·
//                    loss 0.1% · jitter 12 ms · in 32 kbps · out 31 kbps · audio speaker".
//   • [Sample]     — the parsed connection-quality snapshot for one stats tick.
//   • [e2eeField]  — a bounded `e2ee <state>` field; anything outside the allowlisted shape
//                    renders as `e2ee unknown`.
//   • [watchDrift] — a bounded `watch drift <n> ms · on target|catching up` field, which
//                    [withWatch] appends to a call line only when it has exactly that shape.
//
// Only candidate types and the transport protocol are read from the candidate stats; addresses
// and ports are never read.
object CallDiagnostics {

    enum class Route { DIRECT, RELAYED, UNKNOWN }

    // Transport labels allowed on the line; anything else is dropped.
    private val TRANSPORTS = setOf("udp", "tcp", "tls")

    /**
     * One flattened RTCStats report: [type] is the stats type (`candidate-pair`,
     * `local-candidate`, `inbound-rtp`, …) and [members] its scalar members.
     */
    class Stat(val id: String, val type: String, val members: Map<String, Any>)

    /**
     * Parsed one-tick connection-quality snapshot. Values stay raw here; the display strings
     * are rendered by [line].
     */
    class Sample(
        val iceConnected: Boolean,
        val route: Route,
        val transport: String?,      // one of TRANSPORTS, else null
        val rttMs: Int?,             // selected candidate pair currentRoundTripTime
        val audioLossPct: Double?,   // across ALL inbound-rtp kind=audio streams; null = no packets counted
        val jitterMs: Int?,          // worst inbound audio jitter
        val inKbps: Int?,
        val outKbps: Int?,
        val inBytes: Long,
        val outBytes: Long,
        val atMs: Long,
        // Raw audio counters behind [audioLossPct].
        val audioLost: Long = 0L,
        val audioReceived: Long = 0L,
        // Cumulative inbound-video freeze signals, video rows only: summed freezeCount and the
        // summed freeze duration (null when no video row reported one).
        val freezeCount: Long = 0L,
        val freezeSec: Double? = null,
    )

    /**
     * Build a [Sample] from one getStats() tick. The candidate pair flagged `selected` is used,
     * else the succeeded, nominated pair carrying the most bytes; its local candidate's type picks
     * the route (host/prflx/srflx = direct, relay = relayed), `relayProtocol`/`protocol` the transport.
     * Byte counters sum every inbound-rtp/outbound-rtp; [previous] + [nowMs] turn them into kbps.
     */
    fun sample(stats: List<Stat>, nowMs: Long, previous: Sample? = null): Sample {
        // With duplicate ids, associateBy keeps the last report.
        val byId = stats.associateBy { it.id }
        val pairs = stats.filter { it.type == "candidate-pair" }
        // The explicit `selected` flag wins. Otherwise the succeeded, nominated pair with the most
        // bytes is used, where missing counters count as 0. With no pairs, everything
        // route-related falls to UNKNOWN.
        val selected = pairs.firstOrNull { it.members["selected"] == true }
            ?: pairs
                .filter { it.members["state"] == "succeeded" && it.members["nominated"] == true }
                .maxByOrNull { num(it.members["bytesReceived"]) + num(it.members["bytesSent"]) }
        // A missing or dangling localCandidateId leaves local null, which gives Route.UNKNOWN and
        // no transport.
        val local = (selected?.members?.get("localCandidateId") as? String)?.let(byId::get)

        val route = when (local?.members?.get("candidateType") as? String) {
            "host", "prflx", "srflx" -> Route.DIRECT
            "relay" -> Route.RELAYED
            else -> Route.UNKNOWN
        }
        // Transport: a relayed pair's local candidate carries `relayProtocol` (the tunnel to the
        // relay); otherwise, or when that is missing, the local candidate's own `protocol`.
        val transport = (if (route == Route.RELAYED) local?.members?.get("relayProtocol") as? String
                         else null)
            ?: (local?.members?.get("protocol") as? String)
        // The value is lowercased before the allowlist check, so "UDP" is kept; line re-uppercases
        // it for display.
        val transportLabel = transport?.lowercase()?.takeIf { it in TRANSPORTS }

        // currentRoundTripTime is in seconds; it is truncated to whole milliseconds, so 0.0487
        // becomes 48.
        val rttMs = (selected?.members?.get("currentRoundTripTime") as? Number)
            ?.let { (it.toDouble() * 1000).toInt() }

        val inboundAudio = stats.filter {
            // `kind` is checked first, and `mediaType` is used only when `kind` is absent.
            it.type == "inbound-rtp" && (it.members["kind"] ?: it.members["mediaType"]) == "audio"
        }
        val audioLost = inboundAudio.sumOf { num(it.members["packetsLost"]) }
        val audioReceived = inboundAudio.sumOf { num(it.members["packetsReceived"]) }
        val totalAudio = audioLost + audioReceived
        // Loss is lost over lost plus received, summed across every audio stream. For example, 1
        // lost and 999 received gives 0.1%. With no counted packets it stays null instead of
        // dividing by zero.
        val audioLossPct = if (totalAudio > 0) audioLost * 100.0 / totalAudio else null
        // Worst (max) inbound audio jitter.
        val jitterMs = inboundAudio.mapNotNull { (it.members["jitter"] as? Number)?.toDouble() }
            .maxOrNull()?.let { (it * 1000).toInt() }

        // Unlike the loss counters, these sum every inbound-rtp row, audio and video alike.
        val inBytes = stats.filter { it.type == "inbound-rtp" }.sumOf { num(it.members["bytesReceived"]) }
        val outBytes = stats.filter { it.type == "outbound-rtp" }.sumOf { num(it.members["bytesSent"]) }

        // ICE counts as connected when the chosen pair's state is `succeeded`.
        val iceConnected = selected != null && selected.members["state"] == "succeeded"

        // Cumulative inbound-video freeze signals, summed across every video stream.
        val inboundVideo = stats.filter {
            it.type == "inbound-rtp" && (it.members["kind"] ?: it.members["mediaType"]) == "video"
        }
        return Sample(
            iceConnected = iceConnected,
            route = route,
            transport = transportLabel,
            rttMs = rttMs,
            audioLossPct = audioLossPct,
            jitterMs = jitterMs,
            inKbps = kbps(previous, nowMs, inBytes, previous?.inBytes),
            outKbps = kbps(previous, nowMs, outBytes, previous?.outBytes),
            inBytes = inBytes,
            outBytes = outBytes,
            atMs = nowMs,
            audioLost = audioLost,
            audioReceived = audioReceived,
            freezeCount = inboundVideo.sumOf { num(it.members["freezeCount"]) },
            freezeSec = inboundVideo.mapNotNull { it.members["totalFreezesDuration"] as? Number }
                .takeIf { it.isNotEmpty() }?.sumOf { it.toDouble() },
        )
    }

    /**
     * The call diagnostics line. [connectMs] is the time it took to connect; pass null while still
     * connecting. [audioRoute] is the audio route label. [failed] non-null renders the failed shape
     * instead; it is run through [safeWord] (length-capped, lowercase letters/underscore).
     * [e2ee] is rendered through [e2eeField]. [region] is not rendered.
     */
    fun line(
        connectMs: Long?,
        sample: Sample?,
        audioRoute: String?,
        failed: String? = null,
        region: String? = null,
        e2ee: String? = null,
    ): String {
        val parts = mutableListOf<String>()
        // Field order: connected / route / rtt / loss / jitter / in / out / audio / e2ee.
        parts += when {
            // A failure reason takes precedence over connectMs, even when both are set.
            failed != null -> "not connected (${safeWord(failed)})"
            connectMs == null -> "connecting"
            else -> "connected in ${seconds(connectMs)}"
        }
        if (sample != null) {
            parts += when (sample.route) {
                Route.DIRECT ->
                    "direct" + (sample.transport?.let { " (${it.uppercase()})" } ?: "")
                Route.RELAYED ->
                    "relayed (TURN" + (sample.transport?.let { ", ${it.uppercase()}" } ?: "") + ")"
                // Without a known candidate type, iceConnected separates a connected call whose
                // route could not be read from one where ICE never succeeded.
                Route.UNKNOWN ->
                    if (sample.iceConnected) "route unknown" else "ICE not connected"
            }
            sample.rttMs?.let { parts += "rtt $it ms" }
            // Loss is shown with one decimal.
            sample.audioLossPct?.let { parts += "loss " + "%.1f".format(Locale.ROOT, it) + "%" }
            sample.jitterMs?.let { parts += "jitter $it ms" }
            sample.inKbps?.let { parts += "in $it kbps" }
            sample.outKbps?.let { parts += "out $it kbps" }
        }
        // The route label passes through safeWord, so at most 24 lowercase letters or underscores
        // reach the line.
        audioRoute?.let { parts += "audio ${safeWord(it)}" }
        e2ee?.let { parts += e2eeField(it) }
        return "Call: ${parts.joinToString(" · ")}"
    }

    /**
     * Paired-watch drift readout: `watch drift <offset> ms · on target|catching up`. The offset
     * is clamped to seven digits; it is on target when its magnitude is within [targetMs].
     */
    fun watchDrift(
        driftMs: Long,
        targetMs: Long,
    ): String {
        // Clamping keeps the offset within seven digits so the result still matches WATCH_FIELD;
        // otherwise withWatch would silently drop it. For example, 12,000,000 renders as 9999999.
        // It also means abs never sees Long.MIN_VALUE.
        val offset = driftMs.coerceIn(-MAX_DRIFT_MS, MAX_DRIFT_MS)
        val verdict = if (abs(offset) <= targetMs) "on target" else "catching up"
        return "watch drift $offset ms · $verdict"
    }

    /**
     * Append a watch drift readout to a call line. Only [watchDrift]'s exact shape is appended;
     * anything else leaves the line unchanged. Null-safe on both sides.
     */
    fun withWatch(line: String?, watch: String?): String? =
        if (line == null || watch == null || !WATCH_FIELD.matches(watch)) line
        else "$line · $watch"

    /** Allowlist-sanitize a raw key-state string into the bounded `e2ee …` field. */
    fun e2eeField(s: String): String {
        // Only lowercase letters, digits, spaces and parentheses pass, up to 40 characters, and
        // the value must start with the exact `e2ee ` prefix.
        val safe = s.startsWith("e2ee ") && s.length <= 40 &&
            s.all { it in 'a'..'z' || it in '0'..'9' || it == ' ' || it == '(' || it == ')' }
        return if (safe) s else "e2ee unknown"
    }

    private fun kbps(previous: Sample?, nowMs: Long, bytes: Long, prevBytes: Long?): Int? {
        val p = previous ?: return null
        val dtMs = nowMs - p.atMs
        // A clock that has not advanced, or a byte counter that went backwards (a stream reset or
        // dropped), yields null instead of a division by zero or a negative rate.
        if (dtMs <= 0 || prevBytes == null || bytes < prevBytes) return null
        // Bytes times 8 over milliseconds gives bits per millisecond, which equals kilobits per
        // second. For example, 40,000 bytes over 10,000 ms is 320,000 / 10,000 = 32 kbps,
        // truncated toward zero.
        return ((bytes - prevBytes) * 8 / dtMs).toInt()
    }

    // Milliseconds rendered as seconds with one decimal ("2.3 s").
    private fun seconds(ms: Long): String = "%.1f s".format(Locale.ROOT, ms / 1000.0)

    // Reduce a caller-supplied short token to lowercase letters + underscore with a hard length cap.
    fun safeWord(s: String): String =
        s.lowercase().filter { it in 'a'..'z' || it == '_' }.take(24).ifEmpty { "unknown" }

    // Exactly the shapes [watchDrift] renders.
    private val WATCH_FIELD = Regex("^watch drift -?[0-9]{1,7} ms · (on target|catching up)$")
    private const val MAX_DRIFT_MS = 9_999_999L // seven digits

    /**
     * Members that are missing or not numeric count as 0, so absent counters never fail a sum.
     */
    private fun num(v: Any?): Long = when (v) {
        is Number -> v.toLong()
        is BigInteger -> v.toLong()
        else -> 0L
    }
}
