package com.renvotro.midnightmessenger.calling

import java.security.SecureRandom
import java.util.Base64
import java.util.Random
import kotlin.collections.ArrayDeque

/**
 * The watch loop. One instance per watching, on each device.
 *
 * Pure: no platform types, no threads, no player. Every method returns a list
 * of Effects naming what the platform must do (Send, Seek, Play, ControlsPlayback…):
 *
 *   receive()  — a frame arrived
 *   local()    — this device's player reported something
 *   give/setLocked/ask/join/leave/stop — one user control each
 *   heartbeat()— the controller's periodic re-assertion
 *   resync()   — one nudge toward the shared state
 *
 * Session state lives only on the instance.
 */
class WatchSession private constructor(
    /** This device's sync id. */
    val me: String,
    /** The device that started the watching. */
    val host: String,
    /** The session id every frame must carry. A frame from another watching is dropped. */
    val session: String,
) {

    /** Set once the watching is over; nothing is done after that. */
    var ended = false
        private set

    /** The link being watched. Empty until a video is set. */
    var link: String = ""
        private set

    val title: String? get() = _title
    private var _title: String? = null

    /**
     * Paused at 0 until a video is set or a state arrives.
     */
    var playback = Playback(playing = false, positionMs = 0, rate = 1.0, atMs = 0)
        private set

    /** Whoever is driving the shared player. Changed via CONTROL. */
    var controller: String? = host
        private set

    var locked: Boolean = true
        private set

    /**
     * order keeps everyone who ever joined, in first-join order, and is never shrunk. now is the
     * current roster; leaving removes from now only.
     */
    private val order = mutableListOf<String>()
    private val now = mutableSetOf<String>()

    /** Last accepted seq per sender, for the replay guard in WatchSync.accepts. */
    private val lastSeq = mutableMapOf<String, Long>()

    /** My own outbound seq. */
    private var seq = 0L

    /** Recent clock-offset samples per peer, min-filtered on read. */
    private val samples = mutableMapOf<String, ArrayDeque<Long>>()

    /** When I last asked for control. */
    private var myLastAsk: Long? = null
    private val asksFrom = mutableMapOf<String, Long>()

    /** Whether the current link is one that is kept in sync between devices. */
    val syncs: Boolean get() = WatchLink.parse(link)?.let(WatchSync::syncs) ?: false

    private var lastHeartbeat = 0L

    /** The roster in join order. */
    val joinOrder: List<String> get() = order.toList()

    /** The roster as a set. */
    val watching: Set<String> get() = now.toSet()

    val iAmWatching: Boolean get() = me in now

    val mayControl: Boolean get() = WatchSync.mayControl(me, controller, locked)

    /** Best offset estimate for one peer, in ms (mine − remote). 0 until a sample lands. */
    fun offsetOf(peer: String): Long = samples[peer]?.minOrNull() ?: 0L

    /** Where the video should be right now. */
    fun expectedMs(nowMs: Long): Long = playback.expectedAt(nowMs)

    /** Host only: starts a new video for everyone. Empty when the link is not watchable. */
    fun switchVideo(link: String, title: String?, nowMs: Long, startMs: Long = 0): List<Effect> {
        if (ended || me != host || WatchLink.parse(link) == null) return emptyList()
        join(me)
        this.link = link
        // Titles are cut to 200 characters, here and on START.
        _title = title?.take(200)
        val re = WatchSync.afterNewVideo(host)
        controller = re.controller
        locked = re.locked
        // A negative start is clamped to 0, and a new video always starts playing.
        playback = Playback(true, startMs.coerceAtLeast(0), 1.0, nowMs)
        catchingUp = false
        return listOf(
            Effect.Send(message(WatchSync.Kind.START, nowMs)),
            Effect.Load(link, this.title, syncs),
            Effect.ControlChanged(controller, locked),
        )
    }

    fun join(nowMs: Long): List<Effect> {
        if (ended || link.isEmpty()) return emptyList()
        if (iAmWatching) {
            // Already watching: a synced player keeps going; otherwise reload the link.
            if (syncs) return emptyList()
            // The Load is sent with syncs false, so the link is reopened without syncing.
            return listOf(Effect.Load(link, title, false))
        }
        join(me)
        val out = mutableListOf<Effect>(
            Effect.Send(message(WatchSync.Kind.JOIN, nowMs)),
            Effect.Load(link, title, syncs),
        )
        // All-null alignment: a seek to the expected position plus Play or Pause, with no
        // CatchingUp, because no local position is known.
        if (syncs) out += align(null, null, null, nowMs)
        return out
    }

    fun leave(nowMs: Long): List<Effect> {
        if (ended || !iAmWatching) return emptyList()
        return listOf(Effect.Send(message(WatchSync.Kind.LEAVE, nowMs))) + someoneLeft(me)
    }

    /** The host or the controller may end the watching for everyone. */
    fun stop(nowMs: Long): List<Effect> {
        if (ended || (me != host && me != controller)) return emptyList()
        val out = listOf(Effect.Send(message(WatchSync.Kind.STOP, nowMs)), Effect.Ended(me))
        ended = true
        return out
    }

    fun give(to: String, nowMs: Long): List<Effect> {
        if (ended || me != controller || to == me || to !in now) return emptyList()
        val re = WatchSync.afterGive(to, locked)
        controller = re.controller
        locked = re.locked
        return listOf(Effect.Send(message(WatchSync.Kind.CONTROL, nowMs)), Effect.ControlChanged(controller, locked))
    }

    fun setLocked(on: Boolean, nowMs: Long): List<Effect> {
        if (ended || me != controller || on == locked) return emptyList()
        locked = on
        return listOf(Effect.Send(message(WatchSync.Kind.CONTROL, nowMs)), Effect.ControlChanged(controller, locked))
    }

    /** Ask the controller for control. */
    fun ask(nowMs: Long): List<Effect> {
        val c = controller ?: return emptyList()
        if (ended || mayControl || !iAmWatching) return emptyList()
        // A refused ask does not move myLastAsk, so retrying too soon never extends the wait.
        if (!WatchSync.mayAsk(myLastAsk, nowMs)) return listOf(Effect.AskTooSoon)
        myLastAsk = nowMs
        return listOf(Effect.Send(message(WatchSync.Kind.ASK, nowMs, to = c)))
    }

    /**
     * The app went to or came back from the background. While backgrounded the
     * player is not aligned; coming back aligns it at once.
     */
    fun setBackground(on: Boolean, nowMs: Long): List<Effect> {
        if (backgroundCache == on) return emptyList()
        backgroundCache = on
        // Passing false for playing means Play is issued whenever the shared state is playing. The
        // null position forces a seek.
        if (!on && iAmWatching && syncs && !ended) return align(false, null, null, nowMs)
        return emptyList()
    }

    /** Whether the app is backgrounded. Changed only through [setBackground]. */
    val background: Boolean get() = backgroundCache
    private var backgroundCache = false

    /**
     * What this device's player is doing. A deliberate change by someone allowed
     * to control is adopted and broadcast; anything else is pulled back to the
     * shared state.
     */
    fun local(playing: Boolean?, positionMs: Long, rate: Double, nowMs: Long): List<Effect> {
        // A null play state means the player has nothing to report, so nothing is compared.
        if (ended || backgroundCache || !iAmWatching || !syncs || playing == null) return emptyList()
        val expected = playback.expectedAt(nowMs)
        val out = mutableListOf<Effect>()
        // Catch-up ends the first time the player reports being on target, and CaughtUp is emitted
        // once.
        if (catchingUp && WatchSync.onTarget(positionMs, expected)) {
            catchingUp = false
            out += Effect.CaughtUp
        }
        // Play state or rate differs from the shared state.
        val changed = playing != playback.playing || rate != playback.rate
        val far = WatchSync.needsSeek(positionMs, expected)
        if (!changed && !far) return out
        // Lagging behind by less than SKIP_MS is drift, not a deliberate seek.
        val impatient = !changed && positionMs <= expected && expected - positionMs < SKIP_MS
        when {
            // The controller, or anyone allowed to control making a deliberate change.
            me == controller || (mayControl && !impatient) -> {
                playback = Playback(playing, positionMs, rate, nowMs)
                catchingUp = false
                // A STATE was just sent, so the next heartbeat waits a full interval from here.
                lastHeartbeat = nowMs
                out += Effect.Send(message(WatchSync.Kind.STATE, nowMs))
            }
            // Everyone else is pulled back to the shared state.
            else -> {
                out += align(playing, positionMs, rate, nowMs)
                // Say who controls playback when a deliberate change was undone.
                if (!mayControl && !impatient) controller?.let { out += Effect.ControlsPlayback(it) }
            }
        }
        return out
    }

    /** One nudge toward the shared state, for anyone but the controller. */
    fun resync(
        nowMs: Long,
        localPlaying: Boolean? = null,
        localMs: Long? = null,
        localRate: Double? = null,
    ): List<Effect> {
        // The controller is the source of the shared state and never pulls itself toward it.
        if (ended || backgroundCache || !iAmWatching || !syncs || me == controller) return emptyList()
        return align(localPlaying, localMs, localRate, nowMs)
    }

    /** The controller re-asserts state at most every five seconds so guests can repair drift. */
    fun heartbeat(nowMs: Long): List<Effect> {
        if (ended || me != controller || !syncs) return emptyList()
        // lastHeartbeat starts at 0, so the first call sends at once for any clock reading of
        // 5_000 or more.
        if (nowMs - lastHeartbeat < 5_000) return emptyList()
        lastHeartbeat = nowMs
        // Re-anchor at "now" so the state sent is current.
        playback = Playback(playback.playing, playback.expectedAt(nowMs), playback.rate, nowMs)
        return listOf(Effect.Send(message(WatchSync.Kind.STATE, nowMs)))
    }

    /** A frame from another device. */
    fun receive(
        m: WatchSync.Message,
        nowMs: Long,
        rttMs: Long = 0,
        localMs: Long? = null,
        localPlaying: Boolean? = null,
        localRate: Double? = null,
    ): List<Effect> {
        if (ended || m.from == me) return emptyList()
        if (m.to != null && m.to != me) return emptyList()
        // The replay guard compares against the last accepted seq from this sender, or 0 for
        // someone not heard from yet. The seq is recorded only after the frame passes.
        if (!WatchSync.accepts(session, lastSeq[m.from] ?: 0, host, controller, locked, m)) return emptyList()
        lastSeq[m.from] = m.seq

        when (m.kind) {
            WatchSync.Kind.START -> {
                val l = m.link ?: return emptyList()
                link = l
                _title = m.title?.take(200)
                sample(m, nowMs, rttMs)
                val re = WatchSync.afterNewVideo(host)
                controller = re.controller
                locked = re.locked
                playback = playbackOf(m)
                catchingUp = false
                // The host goes into the roster, but this device does not. A fresh guest therefore
                // gets an Invite rather than a Load, and only a device already watching follows
                // the new video directly.
                join(host)
                if (iAmWatching && syncs) {
                    val out = mutableListOf<Effect>()
                    out += Effect.Load(l, _title, true)
                    out += Effect.ControlChanged(controller, locked)
                    out += align(null, null, null, nowMs)
                    return out
                }
                return listOf(Effect.Invite(from = m.from, link = l, title = _title, syncs = syncs))
            }
            WatchSync.Kind.STATE -> {
                sample(m, nowMs, rttMs)
                playback = playbackOf(m)
                // The shared state is taken even while backgrounded or not watching. Alignment
                // waits until setBackground(false) or a later call.
                return if (iAmWatching && syncs && !backgroundCache) {
                    align(localPlaying, localMs, localRate, nowMs)
                } else {
                    emptyList()
                }
            }
            WatchSync.Kind.CONTROL -> {
                // The controller and lock are taken exactly as sent, once accepts has let the
                // frame through.
                controller = m.controller
                locked = m.locked
                return listOf(Effect.ControlChanged(controller, locked))
            }
            WatchSync.Kind.ASK -> {
                if (me != controller) return emptyList()
                // Asks are throttled per sender. An ask that comes too soon is dropped without any
                // reply.
                if (!WatchSync.mayAsk(asksFrom[m.from], nowMs)) return emptyList()
                asksFrom[m.from] = nowMs
                return listOf(Effect.Asked(from = m.from))
            }
            WatchSync.Kind.JOIN -> {
                join(m.from)
                val out = mutableListOf<Effect>(Effect.Joined(m.from))
                if (me == controller && syncs) {
                    // Re-anchor before the reply so the joiner gets the position as of now, sent
                    // to that device alone.
                    playback = Playback(playback.playing, playback.expectedAt(nowMs), playback.rate, nowMs)
                    out += Effect.Send(message(WatchSync.Kind.STATE, nowMs, to = m.from))
                }
                return out
            }
            WatchSync.Kind.LEAVE -> return someoneLeft(m.from)
            WatchSync.Kind.STOP -> {
                ended = true
                return listOf(Effect.Ended(by = m.from))
            }
        }
    }

    // ---- internals ----

    private fun join(who: String) {
        if (who !in order) order += who
        now += who
    }

    /** One place for "they left": afterLeave decides the hand-off, or the end when nobody can control. */
    private fun someoneLeft(who: String): List<Effect> {
        // Removed from the roster first, so afterLeave decides with the leaver already gone.
        now -= who
        val before = WatchSync.Control(controller, locked)
        val re = WatchSync.afterLeave(who, host, controller, locked, order, now)
        controller = re.controller
        locked = re.locked
        val out = mutableListOf<Effect>(Effect.Left(who))
        // No controller left means nobody can drive playback, so the watching ends.
        if (controller == null) {
            ended = true
            out += Effect.Ended(who)
            return out
        }
        // ControlChanged is emitted only when afterLeave's result differs from the pair held
        // before.
        if (re != before) out += Effect.ControlChanged(controller, locked)
        return out
    }

    /**
     * Anchors the sender's state on this device's clock: sentAtMs is remote time and the offset is
     * mine − remote. For example, sent at 1_000 with an offset of 300 gives a local anchor of
     * 1_300.
     */
    private fun playbackOf(m: WatchSync.Message) =
        Playback(m.playing, m.positionMs, m.rate, m.sentAtMs + offsetOf(m.from))

    /**
     * Keeps only the last OFFSET_SAMPLES (8) offsets per peer, dropping the oldest. Network delay
     * can only inflate a sample, so offsetOf reads the minimum. For example, received at 5_200,
     * sent at 5_000 with an rtt of 100 gives a sample of 150.
     */
    private fun sample(m: WatchSync.Message, nowMs: Long, rttMs: Long) {
        val q = samples.getOrPut(m.from) { ArrayDeque() }
        q.addLast(offsetSample(nowMs, m.sentAtMs, rttMs))
        while (q.size > OFFSET_SAMPLES) q.removeFirst()
    }

    /** The corrections that bring the local player to the shared state. */
    private fun align(localPlaying: Boolean?, localMs: Long?, localRate: Double?, nowMs: Long): List<Effect> {
        val out = mutableListOf<Effect>()
        val expected = playback.expectedAt(nowMs)
        // An unknown local position always gets a seek.
        if (localMs == null || WatchSync.needsSeek(localMs, expected)) {
            out += Effect.Seek(expected)
            // Only correcting a known local position counts as catching up;
            // the first alignment on joining does not.
            if (localMs != null && !catchingUp) {
                catchingUp = true
                out += Effect.CatchingUp
            }
        }
        // A null localPlaying differs from both true and false, so an unknown play state always
        // gets an explicit Play or Pause.
        if (localPlaying != playback.playing) out += if (playback.playing) Effect.Play else Effect.Pause
        // A missing local rate is taken as 1.0, so Rate is sent only when the shared rate is
        // something else.
        if ((localRate ?: 1.0) != playback.rate) out += Effect.Rate(playback.rate)
        return out
    }

    /** A catch-up seek was issued and the player has not yet reached the target. */
    var catchingUp = false
        private set

    private fun message(kind: WatchSync.Kind, nowMs: Long, to: String? = null): WatchSync.Message {
        // Incremented before use, so the first frame carries seq 1, above the 0 that receivers
        // assume for an unknown sender.
        seq += 1
        return WatchSync.Message(
            kind = kind,
            session = session,
            seq = seq,
            from = me,
            link = link.ifEmpty { null },
            title = _title,
            playing = playback.playing,
            positionMs = playback.expectedAt(nowMs),
            rate = playback.rate,
            controller = controller,
            locked = locked,
            sentAtMs = nowMs,
            to = to,
        )
    }

    /** The replicated playback state. Overwritten wholesale, never edited. */
    data class Playback(val playing: Boolean, val positionMs: Long, val rate: Double, val atMs: Long) {
        /** Where this playback should be at [nowMs] — the one truth everything aligns to. */
        fun expectedAt(nowMs: Long): Long =
            if (!playing) positionMs else positionMs + ((nowMs - atMs).coerceAtLeast(0) * rate).toLong()
    }

    sealed interface Effect {
        /** A stable, short name for the effect. */
        val tag: String

        data class Send(val message: WatchSync.Message) : Effect {
            /**
             * The recipient is added when the frame is addressed to one device. START and STATE
             * also carry the position and the play state.
             */
            override val tag =
                "send:${message.kind.wire}${message.to?.let { ":$it" } ?: ""}" +
                    if (message.kind == WatchSync.Kind.START || message.kind == WatchSync.Kind.STATE) {
                        ":${message.positionMs}:${if (message.playing) "play" else "pause"}"
                    } else ""
        }

        data class Load(val link: String, val title: String?, val syncs: Boolean) : Effect {
            override val tag = "load"
        }

        data object Play : Effect { override val tag = "play" }
        data object Pause : Effect { override val tag = "pause" }
        data class Seek(val positionMs: Long) : Effect { override val tag = "seek:$positionMs" }
        /**
         * For example, 1.0 gives "rate:1" and 1.5 gives "rate:1.5".
         */
        data class Rate(val rate: Double) : Effect { override val tag = "rate:${rateText(rate)}" }

        data class ControlChanged(val controller: String?, val locked: Boolean) : Effect {
            /**
             * "-" stands for no controller.
             */
            override val tag = "control:${controller ?: "-"}:${if (locked) "locked" else "unlocked"}"
        }

        data class Joined(val who: String) : Effect { override val tag = "joined:$who" }
        data class Left(val who: String) : Effect { override val tag = "left:$who" }
        data class Ended(val by: String) : Effect { override val tag = "ended:$by" }
        data class Asked(val from: String) : Effect { override val tag = "asked:$from" }
        data class Invite(val from: String, val link: String, val title: String?, val syncs: Boolean) : Effect { override val tag = "invite:$from" }

        /** Someone else controls playback; this device's change was undone. */
        data class ControlsPlayback(val controller: String) : Effect {
            override val tag = "controlsPlayback:$controller"
        }

        /** A seek was issued to bring this player back to the shared position. */
        data object CatchingUp : Effect { override val tag = "catchingUp" }

        /** This player is back at the shared position. */
        data object CaughtUp : Effect { override val tag = "caughtUp" }

        /** Asked again too soon after the last ask. */
        data object AskTooSoon : Effect { override val tag = "askTooSoon" }
    }

    companion object {
        const val OFFSET_SAMPLES = 8

        /** Lagging behind the shared position by less than this is drift, not a deliberate seek. */
        const val SKIP_MS = 10_000L

        /** offset ≈ receiver_now − sender_sent − rtt/2. Noisy on purpose; read min-filtered. */
        fun offsetSample(receivedAtMs: Long, sentAtMs: Long, rttMs: Long): Long =
            receivedAtMs - sentAtMs - rttMs.coerceAtLeast(0) / 2

        /** A fresh watching id. 128 bits; unguessable, not secret. */
        fun newId(random: Random = SecureRandom()): String =
            Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(16).also(random::nextBytes))

        /** Starts a watching as host. Null when the text is not a watchable link. */
        fun host(
            me: String,
            session: String,
            link: String,
            title: String?,
            nowMs: Long,
            startMs: Long = 0,
        ): Pair<WatchSession, List<Effect>>? {
            if (WatchLink.parse(link) == null) return null
            val s = WatchSession(me, host = me, session = session)
            // switchVideo joins again, and that is harmless because join skips anyone already in
            // order and now is a set.
            s.join(me)
            return s to s.switchVideo(link, title, nowMs, startMs)
        }

        /** Joins a watching from its START. Null when the frame is not a START meant for this device. */
        fun guest(me: String, start: WatchSync.Message, nowMs: Long, rttMs: Long = 0): Pair<WatchSession, List<Effect>>? {
            // Frames from this device, and frames addressed to another device, never create a
            // session.
            if (start.kind != WatchSync.Kind.START || start.from == me) return null
            if (start.to != null && start.to != me) return null
            // The host and session id are taken from the START frame itself.
            val s = WatchSession(me, host = start.from, session = start.session)
            return s to s.receive(start, nowMs, rttMs)
        }

        /** "1" for a whole rate, "1.5" otherwise. */
        internal fun rateText(r: Double): String =
            if (r == kotlin.math.floor(r)) r.toLong().toString() else r.toString()
    }
}
