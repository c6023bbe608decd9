package com.renvotro.midnightmessenger.calling

import org.json.JSONObject

/**
 * WATCH-TOGETHER LOGIC
 *
 * Pure functions. This is the part that decides what everyone sees;
 * keeping it dead-simple is the point.
 *
 * THE THREE RULES
 *
 *   1. THE SENDER OWNS TIME. A state says "playing from position P, sent at
 *      time T". Every viewer extrapolates that to "now" and seeks to match.
 *
 *   2. ONLY THE CONTROLLER CHANGES STATE. While locked, state messages from
 *      anyone but the controller are ignored.
 *
 *   3. SEQ ORDERS EVERYTHING. Each sender numbers its messages; anything not
 *      strictly greater than the last accepted number from that sender is
 *      dropped.
 */
object WatchSync {

    const val VERSION = 1

    /** Drift beyond this gets corrected by seeking. */
    const val DRIFT_SEEK_MS = 1_500L

    /** Allowed error when a seek lands. */
    const val TARGET_MS = 500L

    /** Interval between state heartbeats. */
    const val HEARTBEAT_MS = 5_000L

    /** How long an ask banner stays up. */
    const val ASK_BANNER_MS = 10_000L
    const val ASK_COOLDOWN_MS = 30_000L
    const val INVITE_BANNER_MS = 30_000L
    const val END_UNDO_MS = 5_000L
    const val INDICATOR_SHRINK_MS = 3_000L

    /** New sessions start locked to the controller. */
    const val LOCKED_AT_START = true

    // ── Message encoding ──────────────────────────────────────────────────

    enum class Kind(val wire: String) {
        START("start"),     // a video opened — from the host, carries the link
        STATE("state"),     // truth from the controller (playing/paused/seek/heartbeat)
        CONTROL("control"), // handing control to someone
        ASK("ask"),         // "let me control this"
        LEAVE("leave"),     // "I closed my video"
        STOP("stop"),       // "close the video" — from the controller or the host
        JOIN("join");       // "who's watching?"

        /**
         * Unknown wire names give null, and decode drops any message carrying one.
         */
        companion object { fun of(wire: String): Kind? = entries.find { it.wire == wire } }
    }

    /**
     * @param controller who holds the video; null only while unset.
     * @param locked true = only [controller] may change state; false = anyone may.
     */
    data class Message(
        val kind: Kind,
        val session: String,
        val seq: Long,
        val from: String,
        val link: String? = null,           // required for START and STATE
        val title: String? = null,
        val playing: Boolean = false,
        val positionMs: Long = 0,           // position at sentAtMs
        val rate: Double = 1.0,
        val controller: String? = null,
        val locked: Boolean = LOCKED_AT_START,
        val sentAtMs: Long = 0,             // sender's wall clock
        val to: String? = null,
    )

    fun encode(m: Message): String = JSONObject().apply {
        put("v", VERSION)
        put("k", m.kind.wire)
        put("s", m.session)
        put("q", m.seq)
        put("f", m.from)
        m.link?.let { put("l", it) }
        /**
         * Titles are cut to MAX_TITLE here and again when decoded, so an oversized title from any
         * sender is still capped.
         */
        m.title?.let { put("t", it.take(MAX_TITLE)) }
        put("p", m.playing)
        put("pos", m.positionMs)
        put("r", m.rate)
        m.controller?.let { put("c", it) }
        put("lk", m.locked)
        put("at", m.sentAtMs)
        m.to?.let { put("to", it) }
    }.toString()

    /**
     * Lenient: unknown fields are ignored and no exception escapes; anything
     * invalid decodes to null.
     */
    fun decode(text: String): Message? = runCatching {
        val o = JSONObject(text)
        // A missing "v" reads as -1, so unversioned and other-version messages are both rejected.
        if (o.optInt("v", -1) != VERSION) return@runCatching null
        val kind = Kind.of(o.optString("k")) ?: return@runCatching null
        val session = o.optString("s").ifEmpty { return@runCatching null }
        if (session.length > 64) return@runCatching null
        val from = o.optString("f").ifEmpty { return@runCatching null }
        if (from.length > 128) return@runCatching null

        // START and STATE must carry a parseable link.
        val link = o.optString("l").ifEmpty { null }
        // A link that fails to parse leaves media null. Only START and STATE are rejected for
        // that; other kinds keep the raw link.
        val media = link?.let(WatchLink::parse)
        if ((kind == Kind.START || kind == Kind.STATE) && media == null) return@runCatching null
        // STATE only for sites whose player can be synced.
        if (kind == Kind.STATE && !syncs(media!!)) return@runCatching null

        val rate = o.optDouble("r", 1.0)
        // Rejects NaN and infinities as well as rates outside 0.25x to 2x.
        if (!rate.isFinite() || rate !in 0.25..2.0) return@runCatching null
        val pos = o.optLong("pos", 0)
        // Caps positions at 24 hours (86_400_000 ms), and negative positions are rejected.
        if (pos !in 0..86_400_000L) return@runCatching null
        val seq = o.optLong("q", -1)
        // A missing "q" defaults to -1 and is rejected, so every accepted message has seq 0 or
        // more.
        if (seq < 0) return@runCatching null

        // Absent fields decode as paused, locked, sent at time 0 and addressed to no one.
        Message(
            kind = kind,
            session = session,
            seq = seq,
            from = from,
            link = link,
            title = o.optString("t").ifEmpty { null }?.take(MAX_TITLE),
            playing = o.optBoolean("p", false),
            positionMs = pos,
            rate = rate,
            controller = o.optString("c").ifEmpty { null },
            locked = o.optBoolean("lk", true),
            sentAtMs = o.optLong("at", 0),
            to = o.optString("to").ifEmpty { null },
        )
    }.getOrNull()

    const val MAX_TITLE = 200

    // ── Synchronisation ───────────────────────────────────────────────────

    /** Whether playback positions can be synchronised for this site. */
    fun syncs(media: WatchLink.Media): Boolean = media.site == WatchLink.Site.YOUTUBE

    /**
     * Where the video should be at [nowMs], extrapolated from the state's
     * position at its [Message.sentAtMs].
     */
    fun expectedPositionMs(m: Message, nowMs: Long): Long {
        if (!m.playing) return m.positionMs
        // A sender clock ahead of ours would make elapsed negative, so it is clamped to 0.
        // Example: position 10_000, rate 1.5, 2_000 ms elapsed gives 13_000.
        val elapsed = (nowMs - m.sentAtMs).coerceAtLeast(0)
        return m.positionMs + (elapsed * m.rate).toLong()
    }

    /** Whether a viewer should seek to [expectedMs], given where it is now. */
    fun needsSeek(localMs: Long, expectedMs: Long): Boolean =
        kotlin.math.abs(localMs - expectedMs) > DRIFT_SEEK_MS

    /** Whether a seek that was just issued has landed close enough. */
    fun onTarget(localMs: Long, expectedMs: Long): Boolean =
        kotlin.math.abs(localMs - expectedMs) <= TARGET_MS

    /**
     * Whether [me] may change the video's state: anyone when unlocked,
     * otherwise only the controller.
     */
    fun mayControl(me: String, controller: String?, locked: Boolean): Boolean =
        !locked || me == controller

    /**
     * Freshness AND authority: a message must belong to this session, be newer
     * than the sender's last, and come from someone allowed to send its kind.
     */
    fun accepts(
        session: String, lastSeqFromSender: Long, host: String, controller: String?,
        locked: Boolean, m: Message,
    ): Boolean {
        // Session and seq are checked before authority. A repeated seq is dropped as a duplicate,
        // even from the controller.
        if (m.session != session || m.seq <= lastSeqFromSender) return false
        return when (m.kind) {
            // When locked with a null controller, no sender matches, so every STATE is refused.
            Kind.STATE -> mayControl(m.from, controller, locked)
            // Only the current controller can hand control on, whether or not the session is
            // locked.
            Kind.CONTROL -> m.from == controller
            // Either the controller or the host may stop the video.
            Kind.STOP -> m.from == controller || m.from == host
            // These control nothing.
            Kind.ASK, Kind.LEAVE, Kind.JOIN -> true
            // The host alone may open a video, even when someone else holds control.
            Kind.START -> m.from == host
        }
    }

    // ── Control transfer ──────────────────────────────────────────────────

    data class Control(val controller: String?, val locked: Boolean)

    /** Control is handed to [to]. */
    fun afterGive(to: String, locked: Boolean): Control = Control(to, locked)

    /** New video → host controls, locked. */
    fun afterNewVideo(host: String): Control = Control(host, LOCKED_AT_START)

    /**
     * Control after someone leaves. If the host or the controller leaves,
     * control moves on so that someone still holds the video.
     */
    fun afterLeave(
        leaving: String, host: String, controller: String?, locked: Boolean,
        joinOrder: List<String>, watching: Set<String>,
    ): Control = when {
        // The host leaves: the next viewer in join order gets it, unlocked.
        leaving == host -> Control(nextController(joinOrder, watching, leaving = leaving), false)

        // The controller leaves while the host is watching: control returns
        // to the host, lock unchanged.
        leaving == controller && watching.contains(host) -> Control(host, locked)

        // The controller leaves: the next viewer in join order gets it, unlocked.
        leaving == controller -> Control(nextController(joinOrder, watching, leaving = leaving), false)

        else -> Control(controller, locked)
    }

    /** Whether another ask may be sent: none yet, or the cooldown has passed. */
    fun mayAsk(lastAskMs: Long?, nowMs: Long): Boolean =
        lastAskMs == null || nowMs - lastAskMs >= ASK_COOLDOWN_MS

    /** Next viewer after [leaving] in join order that is still watching; null if none. */
    fun nextController(joinOrder: List<String>, watching: Set<String>, leaving: String): String? {
        val i = joinOrder.indexOf(leaving)
        // Rotates the list to start just after the leaver. For [A, B, C, D] with B leaving, the
        // search order is C, D, A. If the leaver is not listed, the list is searched in order.
        val after = if (i >= 0) joinOrder.drop(i + 1) + joinOrder.take(i) else joinOrder
        return after.firstOrNull { it != leaving && it in watching }
    }
}
