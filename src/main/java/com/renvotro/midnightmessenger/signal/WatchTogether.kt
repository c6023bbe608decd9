package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.util.Log

import com.renvotro.midnightmessenger.calling.WatchLink
import com.renvotro.midnightmessenger.calling.WatchPlayer
import com.renvotro.midnightmessenger.calling.WatchSession
import com.renvotro.midnightmessenger.calling.WatchSync
import com.renvotro.midnightmessenger.calling.WatchVideoState
import com.renvotro.midnightmessenger.signalpilot.CallAction
import com.renvotro.midnightmessenger.signalpilot.CallCaps
import com.renvotro.midnightmessenger.signalpilot.CallDiagnostics
import com.renvotro.midnightmessenger.signalpilot.ChatPayload

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Runtime glue for watch-together: keeps one [WatchSession] beside the current one-to-one call
 * from [SignalCalls], carries its messages to the peer as call signals, and drives and measures
 * the hidden player. A session ends with the call.
 */
object WatchTogether {
    private const val TAG = "WatchTogether"

    /**
     * What the UI shows about the session.
     *
     * @property invite an invite to the peer's session, null when there is none
     * @property askFrom who asked for control, null when nobody has or the request expired
     * @property note the newest short note, null when there is none
     * @property pausedBy who paused the session, null when playing
     * @property starting an invite was joined and the player has not reported ready yet; cleared
     * by the ready report or an incoming STATE
     * @property facesHidden whether the call's faces are hidden while watching
     */
    data class Ui(
        val invite: Invite? = null,
        val askFrom: String? = null,
        val note: Note? = null,
        val pausedBy: String? = null,
        val starting: Boolean = false,
        val facesHidden: Boolean = false
    )

    /** An invite to a session the peer started. */
    data class Invite(
        val from: String,
        val link: String,
        val title: String?,
        val syncs: Boolean,
        /** Until when the invite banner shows; 0 hides the banner but keeps the invite. */
        val bannerUntil: Long
    )

    /** A short note shown about the session. */
    data class Note(
        val kind: NoteKind,
        val who: String? = null,
        val title: String? = null,
        /** For the end notes: the media that can still be watched alone. */
        val media: WatchLink.Media? = null,
        /** Wall-clock time the note was raised. */
        val at: Long = 0L
    )

    /** Which short note is shown, and for how many milliseconds. */
    enum class NoteKind(val ms: Long) {
        SWITCHED(3_000L), HOST_LEFT(4_000L), PEER_LEFT(3_000L), YOU_LEFT(5_000L),
        HAS_CONTROL(3_000L), YOU_HAVE_CONTROL(3_000L), CONTROLS_PLAYBACK(2_000L),
        ASKED(3_000L), ASK_WAIT(3_000L), ENDED(5_000L),

        /** Stopping the session waits this long for an undo. */
        STOP_UNDO(5_000L)
    }

    /** The hidden player; [run] executes one command script. */
    fun interface Player {
        fun run(script: String)
    }

    /** How long a control request stays on screen, in milliseconds. */
    const val ASK_BANNER_MS = 10_000L

    /** How long an invite banner stays up, in milliseconds. */
    const val BANNER_MS = 30_000L

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private val mutableSession = MutableStateFlow<WatchSession?>(null)
    val session: StateFlow<WatchSession?> = mutableSession

    /** Ticks once per [carryOut] batch. */
    private val mutableVersion = MutableStateFlow(0L)
    val version: StateFlow<Long> = mutableVersion

    /** Session effects not handled here, passed on to the UI. */
    private val mutableNotes = MutableSharedFlow<WatchSession.Effect>(extraBufferCapacity = 16)
    val notes: SharedFlow<WatchSession.Effect> = mutableNotes

    /**
     * The peer's account when a START had to go out as a plain chat link because the peer's
     * client cannot watch; null otherwise.
     */
    private val mutablePeerCantWatch = MutableStateFlow<String?>(null)
    val peerCantWatch: StateFlow<String?> = mutablePeerCantWatch

    private val mutableUi = MutableStateFlow(Ui())
    val ui: StateFlow<Ui> = mutableUi

    /** What the player last reported. */
    data class Playback(val playing: Boolean = false, val positionMs: Long = 0, val durationMs: Long = 0)

    private val mutablePlayback = MutableStateFlow(Playback())
    val playback: StateFlow<Playback> = mutablePlayback

    /** The player's drift against the session, formatted for the overlay; null when not measured. */
    private val mutableDrift = MutableStateFlow<String?>(null)
    val drift: StateFlow<String?> = mutableDrift

    /** The session|link pairs already sent to the peer as plain chat links. */
    private val linesSent = mutableSetOf<String>()
    private var appContext: Context? = null
    private var callId: String? = null
    private var heartbeat: Job? = null
    private var stopJob: Job? = null
    private var askJob: Job? = null
    private var noteJob: Job? = null
    private var player: Player? = null

    /** The player's last report, so drift can be measured. */
    private var lastReport: WatchPlayer.Report? = null
    private var lastReportAt = 0L

    /** Set once the player has reported that it is ready. */
    private var playerReady = false

    /**
     * Reports before this instant are not treated as local actions, so the player's answers to
     * our own commands are not sent back as user input.
     */
    private var quietUntil = 0L

    /** The session whose invite banner was dismissed; its later invites come without a banner. */
    private var notNowSession: String? = null

    /** The media of a session the peer ended, so it can still be watched alone. */
    private var endedMedia: WatchLink.Media? = null

    /** Measures the player's position against the session's expected position. */
    private fun measureDrift() {
        val s = mutableSession.value
        val rep = lastReport
        // Drift is cleared whenever there is nothing to compare against.
        if (s == null || rep == null || !s.iAmWatching || s.ended || !s.syncs || !playerReady) {
            driftField = null
            return
        }
        /** What the player shows: its reported position advanced by the time passed since. */
        val now = now
        // A report with playing unknown (null) counts as paused. While playing, the position is
        // moved on by the time since the report times the rate. For example, 10_000 ms reported
        // 800 ms ago at rate 1.0 gives 10_800, and against an expected 10_500 the drift is +300.
        // coerceAtLeast keeps a backwards clock step from moving it back.
        val local = if (rep.playing == true)
            rep.positionMs + ((now - lastReportAt).coerceAtLeast(0) * rep.rate).toLong()
        else rep.positionMs
        val expected = s.expectedMs(now)
        val drift = local - expected
        driftField = CallDiagnostics.watchDrift(drift, 500L)
        Log.i(TAG, "WatchTogether: drift $drift expected $expected local $local")
    }

    private var driftField: String?
        get() = mutableDrift.value
        set(v) {
            mutableDrift.value = v
        }

    /** What the overlay prints over the video, or null when nothing should be said there. */
    fun driftReadout(field: String?): String? =
        field.takeIf { mutableSession.value?.let { it.iAmWatching && !it.ended && it.syncs } == true }

    private val now get() = System.currentTimeMillis()

    /** The current one-to-one call, if it is in progress. */
    private val call: CallState?
        get() = SignalCalls.state.value?.takeIf {
            // Only an in-progress one-to-one call with a known peer counts.
            it.groupId == null && it.phase == CallPhase.IN_CALL &&
                it.peerAccountId.isNotEmpty()
        }

    private val me: String? get() = SignalMessaging.myAccountId()

    /** Watch the link together on the current call; the host of a running session switches video instead. */
    fun start(context: Context, link: String, title: String? = null) {
        val c = call ?: return
        // No session starts on a meshDirect call.
        if (c.meshDirect) return
        val me = me ?: return
        val already = mutableSession.value
        // Switching applies only to our own live session on this same call. Otherwise a new
        // session is hosted.
        if (already != null && !already.ended && already.host == me &&
            this.callId == c.callId
        ) {
            switchVideo(link, title)
            return
        }
        /** When the player already shows this link, the session starts from its position and title. */
        val same = WatchVideoState.media.value == WatchLink.parse(link)
        // The player's position and title carry over only when it already shows the same media.
        val at = lastReport?.takeIf { same }?.positionMs ?: 0L
        val pair = WatchSession.host(
            me, WatchSession.newId(), link, title ?: lastReport?.takeIf { same }?.title, now,
            startMs = at
        ) ?: return
        val (new, effects) = pair
        begin(context, c.callId, new)
        // Cleared before the effects run, so sending START can set it again for a peer that cannot
        // watch.
        mutablePeerCantWatch.value = null
        carryOut(effects)
    }

    /** Switch the session to another video. */
    fun switchVideo(link: String, title: String? = null) = act { it.switchVideo(link, title, now) }

    fun give(to: String) = act { it.give(to, now) }
    fun setLocked(on: Boolean) = act { it.setLocked(on, now) }

    /** Ask the controller for control. */
    fun ask() {
        val s = mutableSession.value ?: return
        val effects = s.ask(now)
        carryOut(effects)
        // The ASKED note shows only when the ask actually produced a message.
        if (effects.any { it is WatchSession.Effect.Send }) note(NoteKind.ASKED, s.controller)
    }

    fun join() {
        val s = mutableSession.value
        /** A synced session shows a spinner until the player reports ready. */
        mutableUi.value = mutableUi.value.copy(invite = null, starting = s?.syncs == true)
        act { it.join(now) }
    }

    /** Hide the invite banner but keep the invite. */
    fun notNow() {
        val i = mutableUi.value.invite ?: return
        notNowSession = mutableSession.value?.session
        mutableUi.value = mutableUi.value.copy(invite = i.copy(bannerUntil = 0))
    }

    fun leave() {
        val previous = mutableSession.value ?: return
        val leaving = WatchLink.parse(previous.link)
        carryOut(previous.leave(now))
        WatchVideoState.close()
        /** The session goes on without us: offer it again as an invite. */
        val left = mutableSession.value ?: return
        mutableUi.value = mutableUi.value.copy(
            invite = Invite(left.host, left.link, left.title, left.syncs, 0),
            pausedBy = null, starting = false)
        note(NoteKind.YOU_LEFT, media = leaving)
    }

    /**
     * End the session for everyone after [NoteKind.STOP_UNDO] milliseconds, unless undone or,
     * meanwhile, another video or another session was started.
     */
    fun stopWithUndo() {
        val cur = mutableSession.value ?: return
        // Only the host or the controller may stop a session.
        if (cur.me != cur.host && cur.me != cur.controller) return
        val leaving = WatchLink.parse(cur.link)
        // The video closes at once, while the stop itself waits for the undo time.
        WatchVideoState.close()
        stopJob?.cancel()
        val link = cur.link
        stopJob = scope.launch {
            delay(NoteKind.STOP_UNDO.ms)
            // Only the session and video that were closed are stopped.
            if (mutableSession.value === cur && cur.link == link) act { it.stop(now) }
        }
        note(NoteKind.STOP_UNDO, media = leaving)
    }

    /** Cancel a pending stop and reopen the video. */
    fun undoStop() {
        val job = stopJob
        // Undo works only while the delayed stop is still pending. Once it has run, the stop has
        // gone out.
        if (job?.isActive != true) return
        job.cancel()
        stopJob = null
        // The media comes from the note on screen. If another note replaced STOP_UNDO, the video
        // reopens from that note's media, or not at all.
        val media = mutableUi.value.note?.media
        clearNote()
        media?.let { WatchVideoState.open(it, callIsLive()) }
    }

    /** Close the video: a viewer leaves the session, the host or controller stops it. */
    fun close() {
        val cur = mutableSession.value
        if (cur == null || !cur.iAmWatching) {
            WatchVideoState.close()
            return
        }
        // A viewer leaves; the host or controller stops the session for everyone.
        if (cur.me != cur.host && cur.me != cur.controller) leave() else stopWithUndo()
    }

    /** Keep watching the ended session's video alone. */
    fun keepWatching() {
        val media = endedMedia ?: return
        endedMedia = null
        clearNote()
        WatchVideoState.open(media, callIsLive())
    }

    /** A tap on locked controls: show who controls playback. */
    fun lockedTap() {
        val cur = mutableSession.value ?: return
        cur.controller?.let { note(NoteKind.CONTROLS_PLAYBACK, it) }
    }

    fun answerAsk(give: Boolean) {
        val askFrom = mutableUi.value.askFrom ?: return
        // Stops the expiry timer so it cannot touch a later request.
        askJob?.cancel()
        mutableUi.value = mutableUi.value.copy(askFrom = null)
        if (give) give(askFrom)
    }

    fun setFacesHidden(hidden: Boolean) {
        mutableUi.value = mutableUi.value.copy(facesHidden = hidden)
    }

    /** Toggle the player between playing and paused. */
    fun playPause() {
        val at = lastReport ?: return
        val player = player ?: return
        // An unknown playing state counts as paused, so the toggle plays.
        player.run(if (at.playing == true) WatchPlayer.pause() else WatchPlayer.play())
    }

    /** Seek relative to the last reported position. */
    fun seekBy(deltaMs: Long) {
        val at = lastReport ?: return
        seekTo(at.positionMs + deltaMs)
    }

    /** Seek, clamped to the reported duration when it is known. */
    fun seekTo(positionMs: Long) {
        // A duration of 0 or less means unknown, so only 0 bounds the seek. With a 60_000 ms
        // duration, seekTo(75_000) lands at 60_000, and seekBy(-5_000) at 3_000 lands at 0.
        val limit = lastReport?.durationMs?.takeIf { it > 0 } ?: Long.MAX_VALUE
        player?.run(WatchPlayer.seekTo(positionMs.coerceIn(0L, limit)))
    }

    /** Whether the local controls may drive playback. */
    fun mayUseControls(): Boolean {
        // With no session, or a session we are not watching or that does not sync, the controls
        // are free.
        val s = mutableSession.value ?: return true
        return !s.iAmWatching || !s.syncs || s.mayControl
    }

    /**
     * Watch from a tap: leaves another host's session, then starts a session on [link] during a
     * live call, or otherwise plays [media] alone.
     */
    fun startOrPlay(context: Context, media: WatchLink.Media, link: String) {
        val cur = mutableSession.value
        if (cur != null && cur.iAmWatching && cur.host != me) leave()
        val c = call
        if (c != null && !c.meshDirect) start(context, link) else WatchVideoState.open(media, callIsLive())
    }

    private fun note(
        kind: NoteKind,
        who: String? = null,
        title: String? = null,
        media: WatchLink.Media? = null
    ) {
        val made = Note(kind, who, title, media, now)
        mutableUi.value = mutableUi.value.copy(note = made)
        noteJob?.cancel()
        noteJob = scope.launch {
            delay(kind.ms)
            // Compared by value, so a note that has since been replaced is not cleared. Cancelling
            // this job for a newer note also skips the line below, so endedMedia then outlives the
            // ENDED note.
            if (mutableUi.value.note == made) mutableUi.value = mutableUi.value.copy(note = null)
            /** The watch-alone offer goes away with the end note. */
            if (kind == NoteKind.ENDED) endedMedia = null
        }
    }

    private fun clearNote() {
        noteJob?.cancel()
        mutableUi.value = mutableUi.value.copy(note = null)
    }

    /** Apply a step to the session and carry out its effects. */
    private fun act(step: (WatchSession) -> List<WatchSession.Effect>) {
        val s = mutableSession.value ?: return
        carryOut(step(s))
    }

    fun attachPlayer(p: Player) {
        player = p
        // A new player must report ready again before its reports affect the session.
        playerReady = false
        lastReport = null
    }

    fun detachPlayer(p: Player) {
        // Identity check: a player detaching after another was attached leaves the newer one in
        // place.
        if (player !== p) return
        player = null
        playerReady = false
        lastReport = null
    }

    /** The player bridge reports its state as JSON. */
    fun onPlayerReport(json: String) {
        val report = WatchPlayer.parse(json) ?: return
        // Reports that do not parse are dropped; the rest are handled on the main thread.
        scope.launch { onReport(report) }
    }

    private fun onReport(r: WatchPlayer.Report) {
        lastReport = r
        lastReportAt = now
        // An unknown playing state and a non-positive duration keep the previous values.
        mutablePlayback.value = Playback(
            playing = r.playing ?: mutablePlayback.value.playing,
            positionMs = r.positionMs,
            durationMs = r.durationMs.takeIf { it > 0 } ?: mutablePlayback.value.durationMs)
        val s = mutableSession.value ?: return
        val t = now
        /** The first report from a ready player brings it in line with the session. */
        if (r.event == WatchPlayer.Event.READY || (!playerReady && r.playing != null)) {
            playerReady = true
            carryOut(s.resync(t, r.playing, r.positionMs, r.rate))
            if (mutableUi.value.starting) mutableUi.value = mutableUi.value.copy(starting = false)
            measureDrift()
            return
        }
        // Reports before ready, or inside the quiet window after our own command, are the player
        // answering us and must not be sent out as input.
        if (!playerReady || t < quietUntil) return
        val c = s.local(r.playing, r.positionMs, r.rate, t)
        carryOut(c)
        // Plain TIME ticks measure drift only when they changed the session, not on every tick.
        if (r.event != WatchPlayer.Event.TIME || c.isNotEmpty()) measureDrift()
    }

    /** The app went to or came back from the background. */
    fun onBackground(on: Boolean) {
        val s = mutableSession.value ?: return
        carryOut(s.setBackground(on, now))
        if (!on) measureDrift()
    }

    /** A watch message arrived: hand it to the open session, or start a guest session from it. */
    internal fun onSignal(context: Context, peer: String, id: String, text: String?) {
        if (text == null) return
        val message = WatchSync.decode(text) ?: return
        // A message whose from field is not the signalling peer is dropped.
        if (message.from != peer) return
        val me = me ?: return
        val rtt = SignalCalls.lastRttMs
        val current = mutableSession.value
        // A message for another session or another call replaces the current session with a guest
        // one, without calling end().
        if (current == null || current.session != message.session || callId != id) {
            val (new, effects) = WatchSession.guest(me, message, now, rtt) ?: return
            begin(context, id, new)
            carryOut(effects)
            return
        }
        val rep = lastReport
        val wasPlaying = current.playback.playing
        val wasController = current.controller
        carryOut(current.receive(
            message, now, rtt, rep?.positionMs, rep?.playing, rep?.rate))
        if (message.kind == WatchSync.Kind.STATE || message.kind == WatchSync.Kind.START ||
                message.kind == WatchSync.Kind.JOIN) measureDrift()
        /** A pause is credited to whoever paused it. */
        if (message.kind == WatchSync.Kind.STATE && current.iAmWatching) {
            // current is read again after receive(), so wasPlaying and wasController hold the
            // state before the message. Playing to paused credits the sender, paused to paused
            // keeps the earlier name, and playing clears it.
            val who = if (!current.playback.playing) (if (wasPlaying) message.from else mutableUi.value.pausedBy)
            else null
            mutableUi.value = mutableUi.value.copy(pausedBy = who, starting = false)
        }
        if (message.kind == WatchSync.Kind.START && current.iAmWatching && current.syncs) {
            note(NoteKind.SWITCHED, message.from, current.title)
        }
        if (current.controller != wasController && current.controller != null &&
            message.kind == WatchSync.Kind.CONTROL) {
            note(if (current.controller == me) NoteKind.YOU_HAVE_CONTROL else NoteKind.HAS_CONTROL,
                current.controller)
        }
    }

    /** The call went away: drop the session and everything pending with it. */
    fun end() {
        heartbeat?.cancel()
        heartbeat = null
        stopJob?.cancel()
        askJob?.cancel()
        noteJob?.cancel()
        // True whenever a session existed, whether or not it was playing.
        val wasPlaying = mutableSession.value != null
        mutableSession.value = null
        driftField = null
        callId = null
        linesSent.clear()
        notNowSession = null
        endedMedia = null
        mutablePeerCantWatch.value = null
        mutableUi.value = Ui()
        if (wasPlaying) WatchVideoState.close()
    }

    private fun begin(context: Context, id: String, s: WatchSession) {
        appContext = context.applicationContext
        callId = id
        mutableSession.value = s
        // Faces-hidden carries over into a new session; everything else in the UI resets.
        mutableUi.value = Ui(facesHidden = mutableUi.value.facesHidden)
        notNowSession = null
        heartbeat?.cancel()
        /** Once a second: end when the call changes, otherwise let the session beat. */
        heartbeat = scope.launch {
            while (isActive) {
                delay(1_000)
                val cur = mutableSession.value ?: break
                // The call ended or changed: the whole session goes with it.
                if (call?.callId != id) {
                    end()
                    break
                }
                val effects = cur.heartbeat(now)
                carryOut(effects)
                if (effects.isNotEmpty()) measureDrift()
            }
        }
    }

    /** Carry out the session's effects: send its messages, drive the player and update the UI. */
    private fun carryOut(effects: List<WatchSession.Effect>) {
        if (effects.isEmpty()) return
        // Read once: the notNow, me, host, link and ended checks in this batch all refer to the
        // session that produced it.
        val before = mutableSession.value
        for (effect in effects) {
            when (effect) {
                is WatchSession.Effect.Send -> send(effect.message)
                /** A video that is already open is not loaded again. */
                is WatchSession.Effect.Load -> WatchLink.parse(effect.link)?.let { media ->
                    if (WatchVideoState.media.value != media) {
                        WatchVideoState.open(media, callIsLive())
                    }
                }

                is WatchSession.Effect.Seek,
                WatchSession.Effect.Play, WatchSession.Effect.Pause, is WatchSession.Effect.Rate -> {
                    WatchPlayer.script(effect)?.let { player?.run(it) }
                    // The quiet window opens even when no script was produced for the effect.
                    quietUntil = now + QUIET_AFTER_COMMAND_MS
                }

                /** Invites of a dismissed session come without a banner. */
                is WatchSession.Effect.Invite -> {
                    val held = before?.session != null && before.session == notNowSession
                    mutableUi.value = mutableUi.value.copy(invite = Invite(
                        effect.from, effect.link, effect.title, effect.syncs,
                        if (held) 0 else now + BANNER_MS))
                }

                is WatchSession.Effect.Asked -> {
                    mutableUi.value = mutableUi.value.copy(askFrom = effect.from)
                    askJob?.cancel()
                    askJob = scope.launch {
                        delay(ASK_BANNER_MS)
                        if (mutableUi.value.askFrom == effect.from) mutableUi.value = mutableUi.value.copy(askFrom = null)
                    }
                }

                WatchSession.Effect.AskTooSoon -> note(NoteKind.ASK_WAIT)
                is WatchSession.Effect.ControlsPlayback ->
                    note(NoteKind.CONTROLS_PLAYBACK, effect.controller)
                is WatchSession.Effect.Left -> {
                    // Our own leaving raises no note here; leave() raises YOU_LEFT itself.
                    if (effect.who != before?.me) note(
                        when (effect.who) { before?.host -> NoteKind.HOST_LEFT; else -> NoteKind.PEER_LEFT },
                        who = effect.who,
                    )
                }
                /** Ended by someone else: close the video and offer to keep watching it alone. */
                is WatchSession.Effect.Ended -> {
                    // A session we ended raises no offer to keep watching.
                    if (effect.by != before?.me) {
                        val endedLink = before?.link?.let(WatchLink::parse)
                        endedMedia = endedLink
                        WatchVideoState.close()
                        note(NoteKind.ENDED, who = effect.by, media = endedLink)
                    }
                }

                else -> mutableNotes.tryEmit(effect)
            }
            /** An ended session stops its heartbeat. */
            if (effect is WatchSession.Effect.Ended) {
                heartbeat?.cancel()
                heartbeat = null
            }
        }
        // Ticks only for non-empty batches, since empty ones return early.
        mutableVersion.value = mutableVersion.value + 1
        /** Put an ended session away so a later START can begin a new one. */
        if (before?.ended == true) {
            mutableSession.value = null
            mutableUi.value = mutableUi.value.copy(invite = null, askFrom = null, pausedBy = null, starting = false)
        }
    }

    /**
     * Send a message to the peer as a call signal when its client can watch; otherwise a START
     * goes out once per session and link as a plain chat message with the link.
     */
    private fun send(m: WatchSync.Message) {
        val c = call ?: return
        val context = appContext ?: return
        val wire = WatchSync.encode(m)
        // Encoded messages over 2,048 characters are dropped rather than sent.
        if (wire.length > 2_048) {
            Log.w(TAG, "watch message too long, not sent")
            return
        }
        if (CallCaps.has(c.peerCaps, "watch")) {
            scope.launch {
                SignalMessaging.sendCall(context, c.peerAccountId, ChatPayload.Call(
                    c.callId, CallAction.WATCH, c.video, null, now, watch = wire))
            }
            return
        }
        val link = m.link
        if (m.kind == WatchSync.Kind.START && link != null) {
            mutablePeerCantWatch.value = c.peerAccountId
            // add() is false for a pair already sent, so each session and link goes out once until
            // end() clears the set. peerCantWatch is still set every time.
            if (linesSent.add("${m.session}|$link")) {
                scope.launch {
                    SignalMessaging.sendText(context, c.peerAccountId, link)
                }
            }
        }
    }

    private const val QUIET_AFTER_COMMAND_MS = 1_500L
}
