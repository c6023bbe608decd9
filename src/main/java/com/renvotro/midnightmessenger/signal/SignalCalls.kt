/*
 * Drives one call from start to end. start, startGroup and an incoming OFFER (through onSignal and
 * offered) all go through begin. begin releases what the previous call held, raises the
 * generation, resets every per-call field, registers teardown actions and only then publishes the
 * first CallState. After that, connect builds an end-to-end encrypted LiveKit room, optionally
 * through a Tor forwarder, or the mesh path adopts a DirectCall, and onSignal moves the state on
 * as RINGING, ACCEPT, DECLINE, END, REACT, VIDEO_* and WATCH signals arrive. All state lives in
 * one StateFlow, which each method updates by copying its latest value, and each asynchronous step
 * carries the generation it was started for. finish releases everything through the teardown,
 * parks the call in ENDED with a note and clears it after a delay.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.util.Log
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.calling.AudioRouteKind
import com.renvotro.midnightmessenger.calling.AudioRouteOption
import com.renvotro.midnightmessenger.calling.AudioRoutePlan
import com.renvotro.midnightmessenger.calling.CallBubbleState
import com.renvotro.midnightmessenger.calling.CallKeyCheck
import com.renvotro.midnightmessenger.calling.CallMediaProfile
import com.renvotro.midnightmessenger.calling.CallPip
import com.renvotro.midnightmessenger.calling.PrivateTelecom
import com.renvotro.midnightmessenger.calling.VideoSwitch
import com.renvotro.midnightmessenger.mesh.DirectCall
import com.renvotro.midnightmessenger.mesh.OfflineMesh
import com.renvotro.midnightmessenger.privacy.TorController
import com.renvotro.midnightmessenger.signalpilot.CallAction
import com.renvotro.midnightmessenger.signalpilot.CallCaps
import com.renvotro.midnightmessenger.signalpilot.CallDiagnostics
import com.renvotro.midnightmessenger.signalpilot.CallE2eeWatch
import com.renvotro.midnightmessenger.signalpilot.CallFreshness
import com.renvotro.midnightmessenger.signalpilot.CallReactionSet
import com.renvotro.midnightmessenger.signalpilot.CallReactions
import com.renvotro.midnightmessenger.signalpilot.CallRoutePlan
import com.renvotro.midnightmessenger.signalpilot.ChatPayload
import com.renvotro.midnightmessenger.signalpilot.DirectCallMedia
import com.renvotro.midnightmessenger.signalpilot.GroupCallPolicy
import com.renvotro.midnightmessenger.signalpilot.GroupCallRoster
import com.renvotro.midnightmessenger.signalpilot.TunnelForwarder
import com.renvotro.midnightmessenger.signalpilot.callAccess
import io.livekit.android.AudioOptions
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.audio.AudioHandler
import io.livekit.android.e2ee.BaseKeyProvider
import io.livekit.android.e2ee.E2EEOptions
import io.livekit.android.room.Room
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.participant.ConnectionQuality
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.VideoTrackPublishDefaults
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoCaptureParameter
import io.livekit.android.room.track.VideoEncoding
import io.livekit.android.room.track.VideoTrack
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import livekit.org.webrtc.RTCStatsReport

/**
 * The private-call engine: one call at a time, one-to-one or group. The call's media runs through a
 * LiveKit room (end-to-end encrypted with the call's key, which travels in the call signals), or,
 * with only the offline mesh to reach the peer, over a direct WebRTC link. Every call gets a new
 * [generation]; work started for an older generation checks [isCurrent] and stops.
 *
 * LiveKit and WebRTC objects are only made once a call starts.
 */
object SignalCalls {
    private const val TAG = "SignalCalls"

    /**
     * Null means there is no call. dismiss and quietEnd set it back to null. Writers made after a
     * suspension re-read the value and check isCurrent(gen) before copying it, so that a newer
     * call's state is not overwritten with an older one.
     */
    internal val mutableState = MutableStateFlow<CallState?>(null)
    val state: StateFlow<CallState?> = mutableState

    /** Bumped for every new call. */
    @Volatile
    internal var generation = 0L
        /**
         * Only begin raises it, by one per call. The first call gets 1, so 0 is never a call's
         * generation.
         */
        private set

    /**
     * Example: call A is begun with generation 3 and its connect is still awaiting callAccess. The
     * user then starts call B, which gets generation 4. When A's connect resumes, it compares 3
     * with 4, gets false and returns without touching B's state.
     */
    fun isCurrent(gen: Long): Boolean = gen == generation

    /**
     * The SupervisorJob keeps one failing child, such as a collector, from cancelling the others.
     * Dispatchers.Main.immediate runs a launched block at once when the caller is already on the
     * main thread, so state writes happen there without an extra hop.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** Hands an off-main release to the IO pool. */
    internal val offMain: (() -> Unit) -> Unit = { work -> scope.launch(Dispatchers.IO) { work() } }

    /**
     * Release actions are registered with hold under a CallResource. connect runs single ones with
     * release (the room and the Tor forwarder), and begin and finish run all of them with
     * releaseAll. offMain is passed along so the release work can be moved onto the IO pool.
     */
    internal val teardown = CallTeardown()

    /**
     * compareAndSet lets only the first attach launch the three collectors, even when attach is
     * reached from begin and from the UI at nearly the same time.
     */
    private val attached = AtomicBoolean(false)

    /**
     * Stored by attach and onSignal for code that gets no Context: finish, refreshE2ee and the
     * audio-route methods. While it is null, finish sends no END and audioRoutes returns an empty
     * list.
     */
    @Volatile
    private var app: Context? = null

    // ---------------------------------------------------------------- call internals

    /** The LiveKit room of the current call, null for a direct call or before it connects. */
    @Volatile
    var room: Room? = null
        /**
         * connect sets it only after LiveKit.create succeeded for a still-current generation.
         * begin, connect and finish set it back to null after handing the old room's release to
         * the teardown.
         */
        internal set

    /** The direct (mesh) link of the current call. */
    @Volatile
    internal var direct: DirectCall? = null

    /** The current call's media key (32 bytes), shared with the peer in the offer. */
    @Volatile
    private var callKey: ByteArray? = null

    /** A direct offer waiting for the user to answer: its SDP and media list. */
    private var offeredSdp: String? = null
    /**
     * offered fills both fields from the incoming offer, after begin has cleared them. accept
     * takes a non-null offeredSdp as the sign of a mesh offer and answers it directly instead of
     * joining a room.
     */
    private var offeredMedia: List<String>? = null

    /**
     * Armed by start and offered with ArmRingTimeout for the call's generation. It is cancelled
     * when the call is answered or connects, and finish also sets it to null.
     */
    internal var ringTimeout: Job? = null
    /**
     * The note the call shows once the direct link connects. accepted picks it from the callee's
     * media outcome, and directConnected copies it into the state.
     */
    internal var directVoiceNote: CallNote? = null
    /**
     * accepted reads it to judge whether the answer kept video; begin resets it to false for each
     * call.
     */
    internal var directOfferedVideo = false

    /**
     * connect resets it for a first join and calls newRoom on a rejoin. refreshE2ee asks it for
     * the current can't-decrypt verdict.
     */
    internal val e2eeWatch = CallE2eeWatch()
    /**
     * Limits refreshE2ee to a single retryDecrypt per call; begin clears it.
     */
    private var decryptRetried = false

    /** The peer's and our own last LiveKit quality word, and each group member's. */
    @Volatile
    internal var peerLivekit: String? = null

    @Volatile
    internal var selfLivekit: String? = null
    /**
     * Holds one quality word per group member for the diagnostics; begin clears it for each new
     * call.
     */
    internal val groupLivekit = java.util.concurrent.ConcurrentHashMap<String, String>()

    /**
     * setReconnecting ORs this flag with peerAway into the state's reconnecting flag, so the
     * banner stays up while either side is away.
     */
    @Volatile
    internal var selfReconnecting = false

    @Volatile
    internal var peerAway = false

    /** When the current outage began, or null while connected. */
    @Volatile
    var reconnectSince: Long? = null
        /**
         * setReconnecting sets it at the start of an outage and keeps that earlier time while
         * either side stays away. roomLost hands the elapsed milliseconds to
         * CallContinuity.roomLost.
         */
        private set
    /**
     * Counts the rejoins roomLost has made in this call. The count goes to
     * CallContinuity.roomLost, which decides whether another rejoin is allowed. begin sets it back
     * to 0.
     */
    private var rejoins = 0

    /** Whether the peer ended the call, so it is not told again. */
    private var peerEnded = false

    /**
     * The region callAccess returned, or else the state's region. begin clears it for each call.
     */
    @Volatile
    internal var diagnosticsRegion: String? = null

    /** The last measured round-trip time, for the watch-together sync. */
    @Volatile
    var lastRttMs: Long = 0L
        /**
         * begin does not reset it, so it keeps the previous call's value until a new round-trip
         * time is measured.
         */
        internal set

    /** The one-line connection diagnostic of the current call. */
    @Volatile
    var diagnosticsLine: String? = null
        internal set

    /** The audio route the user picked, when LiveKit's own routing is in charge. */
    private var pickedRoute: AudioRouteOption? = null

    /**
     * send(now) returns false once the limit is reached, and dimUntil tells react how long to dim
     * the controls. begin resets it per call.
     */
    private val reactionLimiter = CallReactionSet.Limiter()
    /**
     * Keys of incoming reactions already shown. Insertion order lets onSignal drop the oldest
     * first when the set grows past CallReactions.SEEN_MAX.
     */
    private val seenReactions = LinkedHashSet<String>()
    /**
     * There is no replay, so a reaction emitted with no subscriber is not kept. When 16 events are
     * waiting for a slow subscriber, tryEmit returns false and that reaction is dropped rather
     * than suspending the caller.
     */
    private val mutableReactions = MutableSharedFlow<CallReactionEvent>(extraBufferCapacity = 16)

    /** Reactions sent and received in the current call. */
    val reactions: SharedFlow<CallReactionEvent> = mutableReactions
    /**
     * Epoch milliseconds; 0 means not dimmed. begin sets it back to 0 for each call.
     */
    private val mutableDimUntil = MutableStateFlow(0L)

    /** Until when the reaction controls stay dimmed after the send limit was hit. */
    val reactionsDimUntil: StateFlow<Long> = mutableDimUntil

    /**
     * One shared SecureRandom supplies both the 32-byte media keys and the call-id bytes.
     */
    private val random = SecureRandom()

    // ---------------------------------------------------------------- start

    /**
     * Starts following relayed call signals and mirroring the call state into Telecom and the call
     * sounds. Safe to call more than once.
     */
    fun attach(context: Context) {
        // Falls back to the given context when applicationContext is null.
        val appContext = context.applicationContext ?: context
        // app is refreshed on every call, before the once-only guard, so a later attach still
        // updates it.
        app = appContext
        // Every attach after the first one returns here, so the collectors are never launched
        // twice.
        if (!attached.compareAndSet(false, true)) return
        // Three independent collectors under the SupervisorJob: signals, Telecom mirroring and
        // call tones. If one fails, the other two keep running.
        scope.launch { CollectCallSignals(appContext).run() }
        scope.launch { CollectCallTelecom(appContext).run() }
        scope.launch { CollectCallTones(appContext).run() }
    }

    /**
     * 32 bytes from SecureRandom. offered accepts a key only at this size, and keyCheck only
     * derives symbols from it.
     */
    private fun newKey(): ByteArray = ByteArray(32).also { random.nextBytes(it) }

    /** A call id as the relay's ring takes it: "call-" and 16 random bytes, URL-safe. */
    private fun newCallId(): String =
        "call-" + java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(16).also { random.nextBytes(it) })

    /** Opens a new generation for a call in [first] and holds what every call needs released. */
    private fun begin(context: Context, first: CallState, key: ByteArray?): Long {
        // Falls back to the given context when applicationContext is null.
        val appContext = context.applicationContext ?: context
        // Makes sure the collectors run and app is set, even when the first call starts before any
        // screen called attach.
        attach(appContext)
        // Whatever the previous call still held goes first.
        teardown.releaseAll(offMain)
        // The old objects are already queued for release by releaseAll. Dropping the references
        // means no later code can reach the old call's room or link.
        room = null
        direct = null
        // The generation is raised only after the old call's resources are queued. Any coroutine
        // of the old call that checks isCurrent from here on sees a mismatch and stops.
        generation += 1
        val gen = generation
        // From here the array belongs to the call: the MEDIA_KEY hold zero-fills it at teardown.
        // Callers whose key must live on elsewhere pass a copy, as offered and startGroup do.
        callKey = key
        offeredSdp = null
        offeredMedia = null
        directVoiceNote = null
        directOfferedVideo = false
        // Every per-call field is reset here, before the new state is published, so that no flag,
        // counter or reaction from the previous call carries over.
        e2eeWatch.reset()
        decryptRetried = false
        peerLivekit = null
        selfLivekit = null
        groupLivekit.clear()
        selfReconnecting = false
        peerAway = false
        reconnectSince = null
        rejoins = 0
        peerEnded = false
        diagnosticsRegion = null
        diagnosticsLine = null
        pickedRoute = null
        seenReactions.clear()
        reactionLimiter.reset()
        mutableDimUntil.value = 0L
        CallLayout.newCall()
        CallBubbleState.expand()
        // The holds for this call are registered right after the previous call's release. The next
        // releaseAll (in finish or the next begin) therefore stops the tones, stops the ringing
        // notification and wipes the key.
        teardown.hold(CallResource.TONES) { CallTones.stopAll(appContext) }
        teardown.hold(CallResource.RING_NOTIFICATION) { SignalCallNotifications.stopRinging(appContext) }
        // Reads callKey at release time, so it zero-fills whichever array connect stored last,
        // then drops the reference.
        teardown.hold(CallResource.MEDIA_KEY) {
            callKey?.fill(0)
            callKey = null
        }
        // The state is published only after every reset and hold, so collectors never see the new
        // call mixed with the old call's fields.
        mutableState.value = first
        // The watchdog gets this generation and can stop itself once a later call begins.
        scope.launch { runWatchdog(gen, appContext) }
        return gen
    }

    /**
     * Calls [peerAccountId]. Over the offline mesh when it is the only way to reach them, otherwise
     * through an encrypted room. False when a call is already live or nobody is signed in.
     */
    fun start(context: Context, peerAccountId: String, video: Boolean): Boolean {
        // Only one call can be live at a time; a second start returns false without touching the
        // current call.
        if (CallLifecycle.live(mutableState.value?.phase)) return false
        // Returns false when no account is signed in or the peer is blocked.
        if (SignalMessaging.myAccountId() == null || SignalMessaging.isBlocked(peerAccountId)) return false
        val appContext = context.applicationContext ?: context
        // Returns false when CallLifecycle allows no PLACE from the current phase.
        val phase = CallLifecycle.next(mutableState.value?.phase, CallEvent.PLACE) ?: return false
        val callId = newCallId()
        val key = newKey()
        // The mesh status is read once here, and the same snapshot later decides the direct offer.
        val mesh = OfflineMesh.status.value
        // Only a mesh that is up while the internet is not makes the call go direct. With both up,
        // the call uses a room.
        val meshOnly = mesh.active && !mesh.internet
        // begin takes ownership of the freshly made key, which no one else holds, so no copy is
        // needed here.
        val gen = begin(
            appContext,
            CallState(
                peerAccountId, callId, video, phase,
                startedByMe = true, cameraOn = video, meshDirect = meshOnly,
            ),
            key,
        )
        // The ring timeout runs for this generation and is cancelled when the peer answers or the
        // link connects.
        ringTimeout = scope.launch { ArmRingTimeout(gen, appContext).run() }
        // The connection work runs after start has already returned true. Failures from here on
        // end the call through finish with the same generation.
        scope.launch {
            if (!meshOnly) {
                startCall(peerAccountId, callId, gen, appContext, video, key)
                return@launch
            }
            // Camera permission is checked here because DirectCallMedia.offer weighs it when
            // deciding between video and voice.
            val cameraAllowed = appContext.checkSelfPermission(android.Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
            // Passes true for nearby Wi-Fi when at least one plain Wi-Fi or Wi-Fi Direct peer is
            // seen.
            when (DirectCallMedia.offer(video, mesh.nearbyWifi > 0 || mesh.nearbyWifiDirect > 0, cameraAllowed)) {
                // The mesh path cannot carry even voice: the call ends as failed with the no-path
                // note.
                DirectCallMedia.Offer.NONE_TOO_SLOW ->
                    finish(CallNote(R.string.mesh_call_no_path), CallEnd.FAILED, gen)
                DirectCallMedia.Offer.VIDEO -> startDirect(appContext, peerAccountId, callId, gen, key, true)
                DirectCallMedia.Offer.VOICE -> startDirect(appContext, peerAccountId, callId, gen, key, false)
            }
        }
        return true
    }

    /**
     * Starts a call in group [groupId], or joins the one already running there. The offer goes to
     * every member; each phone rings or shows a banner as [GroupCallRoster.start] decides.
     */
    fun startGroup(context: Context, groupId: String, video: Boolean) {
        // A cheap early check. It is repeated after the group lookups because those suspend, and
        // another call may begin meanwhile.
        if (CallLifecycle.live(mutableState.value?.phase)) return
        val appContext = context.applicationContext ?: context
        scope.launch {
            val group = SignalMessaging.group(groupId) ?: return@launch
            val running = SignalMessaging.groupCall(groupId)
            // Repeats the live check after the group and groupCall lookups have suspended.
            if (CallLifecycle.live(mutableState.value?.phase)) return@launch
            // With a call already running in the group, we join it with its id, key and video
            // flag. Otherwise a new call is created.
            val callId = running?.callId ?: newCallId()
            // The running call's key is copied because begin's MEDIA_KEY hold zero-fills callKey
            // at teardown, which would otherwise wipe the key stored with the group call.
            val key = running?.mediaKey?.copyOf() ?: newKey()
            // Joining a running call takes its video flag; the caller's video wish only decides
            // for a new call.
            val callVideo = running?.video ?: video
            // The peer id is empty for a group call; send addresses the group through groupId.
            // Example for cameraOn: joining a running voice call with video=true makes the second
            // term true.
            val gen = begin(
                appContext,
                CallState(
                    "", callId, callVideo, CallPhase.CONNECTING,
                    groupId = groupId, startedByMe = running == null,
                    epoch = running?.epoch ?: group.epoch,
                    cameraOn = GroupCallRoster.cameraOnAtJoin(callVideo, running == null) || (running != null && video),
                    region = running?.region,
                ),
                key,
            )
            // Only the member who starts the call picks a region and sends the OFFER with the key.
            // A joiner goes straight to connect.
            if (running == null) {
                val region = regionChoice(appContext)
                // regionChoice suspends, so the call may have been replaced or ended meanwhile.
                if (!isCurrent(gen)) return@launch
                mutableState.value?.let { mutableState.value = it.copy(region = region) }
                // The state is re-read so that the OFFER carries the region just chosen.
                val sent = send(appContext, mutableState.value ?: return@launch, CallAction.OFFER, key = key)
                if (!sent) {
                    finish(CallNote(R.string.call_note_unreachable), CallEnd.FAILED, gen)
                    return@launch
                }
            }
            // The membership watch runs beside the room for as long as this generation is current.
            scope.launch { watchGroupMembership(gen, groupId) }
            connect(appContext, gen, callId, key, callVideo)
        }
    }

    // ---------------------------------------------------------------- answering

    /** Answers the ringing call. */
    fun accept(context: Context) {
        // Only a call in RINGING_IN can be answered; in any other phase accept does nothing.
        val s = mutableState.value ?: return
        if (s.phase != CallPhase.RINGING_IN) return
        val appContext = context.applicationContext ?: context
        // The generation is captured before any coroutine starts, so a later call makes the
        // launched work stop.
        val gen = generation
        // Without the key from the offer there is nothing to join, and accept returns.
        val key = callKey ?: return
        // The ring timeout, the ringing notification and the tones stop before the phase changes,
        // so nothing keeps ringing after the answer.
        ringTimeout?.cancel()
        SignalCallNotifications.stopRinging(appContext)
        CallTones.silence(appContext)
        // The state moves to the phase CallLifecycle gives for ANSWERED, and the note is cleared.
        val next = CallLifecycle.next(s.phase, CallEvent.ANSWERED) ?: return
        mutableState.value = s.copy(phase = next, note = null)
        // A group call sends no ACCEPT: each member joins the room on their own.
        if (s.groupId != null) {
            scope.launch { watchGroupMembership(gen, s.groupId) }
            scope.launch { connect(appContext, gen, s.callId, key, s.video) }
            return
        }
        // A mesh offer carried an SDP, and is answered over the direct link instead of a room.
        val sdp = offeredSdp
        if (sdp != null) {
            scope.launch { answerDirect(appContext, gen, s, key, sdp) }
            return
        }
        // For a 1:1 room call, ACCEPT goes out first so the caller learns of the answer. If it
        // cannot be sent, the call fails as unreachable without joining the room.
        scope.launch {
            if (!send(appContext, s, CallAction.ACCEPT)) {
                finish(CallNote(R.string.call_note_unreachable), CallEnd.FAILED, gen)
                return@launch
            }
            connect(appContext, gen, s.callId, key, s.video)
        }
    }

    /** Answers a direct (mesh) offer: our answer SDP goes back with the media we send. */
    private suspend fun answerDirect(app: Context, gen: Long, s: CallState, key: ByteArray, sdp: String) {
        // adoptDirect closes the new link and returns null when this generation is gone or already
        // ended.
        val call = adoptDirect(gen, newCall(app, gen, s.callId)) ?: return
        val cameraAllowed = app.checkSelfPermission(android.Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        // Whether we send video follows the offered media, the SDP and the camera permission.
        val video = DirectCallMedia.calleeVideo(offeredMedia, sdp, cameraAllowed)
        // Any exception from answer becomes null, and the call fails with the start-failed note.
        val answer = runCatching { call.answer(sdp, video) }.getOrNull()
        // answer may have taken a while, so the generation is checked again before the result is
        // used.
        if (!isCurrent(gen)) return
        if (answer == null) {
            finish(CallNote(R.string.call_note_start_failed), CallEnd.FAILED, gen)
            return
        }
        // The state records the media actually chosen, and the link's local video, before the
        // ACCEPT goes out.
        mutableState.value?.takeIf { isCurrent(gen) }?.let {
            mutableState.value = it.copy(video = video, cameraOn = video, meshDirect = true, directLocal = call.localVideo)
        }
        // The ACCEPT carries our answer SDP and the media list the caller will compare with its
        // offer.
        val sent = send(app, s, CallAction.ACCEPT, key = key, sdp = answer, media = DirectCallMedia.mediaList(video))
        if (!sent) {
            finish(CallNote(R.string.call_note_unreachable), CallEnd.FAILED, gen)
            return
        }
        OfflineMesh.refreshSoon()
        // watchDirect follows the link for this generation once our answer is sent.
        scope.launch { watchDirect(gen, app) }
    }

    /** Turns the ringing call down. */
    fun decline(context: Context) {
        val s = mutableState.value ?: return
        if (s.phase != CallPhase.RINGING_IN) return
        val appContext = context.applicationContext ?: context
        val gen = generation
        // A group call is only declined here; the others keep talking.
        if (s.groupId == null) scope.launch { send(appContext, s, CallAction.DECLINE) }
        // finish decides on its own whether an END also goes out, through
        // CallLifecycle.tellsPeerOnFailure.
        finish(CallNote(R.string.calls_note_declined), CallEnd.DECLINED, gen)
    }

    /**
     * Ends the call from this side: a ringing call is declined, any other live call is ended and
     * the peer told so.
     */
    fun hangUp(context: Context, note: CallNote? = null, end: CallEnd = CallEnd.HUNG_UP) {
        val s = mutableState.value ?: return
        val appContext = context.applicationContext ?: context
        when (s.phase) {
            // A ringing call is declined instead, which sends DECLINE for a 1:1 call.
            CallPhase.RINGING_IN -> decline(appContext)
            // A call already in ENDED is only cleared from the screen.
            CallPhase.ENDED -> dismiss()
            else -> {
                // The generation is captured now so finish ends this call and not a later one.
                val gen = generation
                // A failure is told to the peer by finish; a group call ends for everybody only
                // when nobody else is left in it.
                if (end != CallEnd.FAILED && (s.groupId == null || s.others == 0)) {
                    scope.launch { send(appContext, s, CallAction.END) }
                }
                // Without a note, the plain ended note is shown.
                finish(note ?: CallNote(R.string.call_note_ended), end, gen)
            }
        }
    }

    /**
     * Ends call [gen] with [note]: everything it holds is released, the ended screen shows for a
     * while and then the call is gone.
     */
    fun finish(note: CallNote, end: CallEnd, gen: Long) {
        // Together these guards make finish run once per call: a stale generation, no state, or a
        // call already ENDED returns at once.
        if (!isCurrent(gen)) return
        val s = mutableState.value ?: return
        if (s.phase == CallPhase.ENDED) return
        // app is null only before attach or onSignal; in that case no END can be sent.
        val appContext = app
        ringTimeout?.cancel()
        ringTimeout = null
        // peerEnded stops us echoing an END to a peer that ended the call itself. CallLifecycle
        // decides from the phase, a failure, and group or 1:1, whether the peer must hear of our
        // end.
        if (appContext != null && !peerEnded &&
            CallLifecycle.tellsPeerOnFailure(s.phase, end == CallEnd.FAILED, s.groupId != null)
        ) {
            scope.launch { send(appContext, s, CallAction.END, reason = REASON_FAILED) }
        }
        Log.i(TAG, "call ended: ${end.name}")
        // A 1:1 call that connected counts toward the connection meter.
        if (s.groupId == null && s.startedAt != null) ConnectionMeterStore.recordCall(s.peerAccountId, s.startedAt, System.currentTimeMillis())
        // Releases the room, the Tor forwarder, the direct link, the tones, the ringing
        // notification and the key, whichever were held, then drops the references.
        teardown.releaseAll(offMain)
        room = null
        direct = null
        WatchTogether.end()
        // Every video reference and tile is cleared so renderers let go of tracks whose room has
        // just been released.
        mutableState.value = s.copy(
            phase = CallLifecycle.next(s.phase, CallEvent.END) ?: CallPhase.ENDED,
            note = note,
            end = end,
            reconnecting = false,
            remoteVideo = null,
            localVideo = null,
            remoteVideos = emptyList(),
            directLocal = null,
            directRemote = null,
            tiles = emptyList(),
        )
        // After the ended screen has shown for CallContinuity.shownMs(end), the call is dismissed.
        // A newer call, or a dismiss in between, makes the check fail.
        scope.launch {
            delay(CallContinuity.shownMs(end))
            if (isCurrent(gen) && mutableState.value?.phase == CallPhase.ENDED) dismiss()
        }
    }

    /** Clears a call parked in ENDED. */
    fun dismiss() {
        val s = mutableState.value ?: return
        if (CallLifecycle.next(s.phase, CallEvent.DISMISS) == null) mutableState.value = null
    }

    /** The reconnect grace ran out: the call is dropped. */
    fun drop(gen: Long) = finish(CallNote(R.string.calls_note_dropped), CallEnd.DROPPED, gen)

    /** Why a call that never connected ended. */
    fun connectFailedNote(gen: Long): CallNote {
        // Example: an outgoing call still in CALLING_OUT whose offer was never delivered gets the
        // unreachable note. A call on the private route gets the private-timeout note whatever its
        // phase, because that branch is checked first.
        val s = mutableState.value?.takeIf { isCurrent(gen) }
        return when {
            s == null -> CallNote(R.string.calls_note_connect_failed)
            s.privateRoute -> CallNote(R.string.calls_note_private_timeout)
            s.phase == CallPhase.CALLING_OUT && !s.offerDelivered -> CallNote(R.string.call_note_unreachable)
            else -> CallNote(R.string.calls_note_connect_failed)
        }
    }

    // ---------------------------------------------------------------- the room

    /**
     * Connects call [gen] to its encrypted room. [direct] skips the private (Tor) route even when
     * it is on; [rejoin] reconnects a call that already ran (same key, new room).
     */
    suspend fun connect(
        app: Context,
        gen: Long,
        callId: String,
        key: ByteArray,
        video: Boolean,
        direct: Boolean = false,
        rejoin: Boolean = false,
    ) {
        // The state is read before any work; with no state, connect does nothing.
        if (!isCurrent(gen)) return
        val start = mutableState.value ?: return
        // A rejoin or continueDirectly passes a copy of the key. Storing it here makes the
        // MEDIA_KEY hold zero-fill this copy at teardown.
        callKey = key
        // Tor is used only when it is enabled and the caller did not ask for the ordinary route.
        val privateRoute = !direct && TorController.isEnabled(app)
        // A rejoin releases the previous room and forwarder first, so at most one of each is held
        // at a time.
        teardown.release(CallResource.LIVEKIT_ROOM, offMain)
        teardown.release(CallResource.TOR_FORWARDER, offMain)
        room = null
        // A rejoin keeps the E2EE watch's history through newRoom; a first join resets it.
        if (rejoin) e2eeWatch.newRoom() else e2eeWatch.reset()
        // Flags from an earlier attempt are cleared. The note is dropped only when the previous
        // attempt's private route had failed, which was that note's cause.
        mutableState.value = start.copy(
            privateRoute = privateRoute,
            privateRouteFailed = false,
            cantDecrypt = false,
            note = if (start.privateRouteFailed) null else start.note,
        )
        // The setup time from here to the end of connect is passed to the diagnostics.
        val began = System.currentTimeMillis()
        // An empty region is sent when none was chosen yet; the region the relay returns is then
        // used.
        val access = SignalMessaging.callAccess(callId, start.region ?: "", video)
        if (!isCurrent(gen)) return
        // No access means the relay could not be reached, and the call fails as unreachable.
        if (access == null) {
            finish(CallNote(R.string.call_note_unreachable), CallEnd.FAILED, gen)
            return
        }
        // The relay's region wins, and the state shows the region actually used.
        diagnosticsRegion = access.region ?: start.region
        mutableState.value?.let { mutableState.value = it.copy(region = diagnosticsRegion) }

        var privatePort: Int? = null
        var http: okhttp3.OkHttpClient? = null
        if (privateRoute) {
            // Both keys and values of RELAY_ONIONS are allowed hosts for the private route.
            val allowed = CallRoutePlan.RELAY_ONIONS.keys + CallRoutePlan.RELAY_ONIONS.values
            val turn = access.turn
            // A forwarder is built only when a TURN server, an allowed private endpoint, a Tor
            // port and an allowed signalling URL are all present. A constructor exception also
            // leaves it null.
            val endpoint = turn?.let { CallRoutePlan.privateTurnServer(it, allowed) }
            val tunnel = TorController.connectedPort()
            val forwarder = if (turn != null && endpoint != null && tunnel != null &&
                CallRoutePlan.signalingAllowed(access.url, allowed)
            ) {
                runCatching {
                    TunnelForwarder(CallRoutePlan.viaOnion(endpoint), allowed) { TorController.connectedPort() }
                }.getOrNull()
            } else null
            // Any missing piece stops connect without ending the call. The call shows the
            // private-failed note and waits: continueDirectly acts only while privateRouteFailed
            // is set.
            if (forwarder == null || turn == null || tunnel == null) {
                // The call can still go ahead without Tor, but only when the user says so.
                mutableState.value?.takeIf { isCurrent(gen) }?.let {
                    mutableState.value = it.copy(
                        privateRouteFailed = true,
                        note = CallNote(R.string.calls_note_private_failed),
                    )
                }
                return
            }
            // The forwarder is held under TOR_FORWARDER, so a rejoin or finish closes it.
            teardown.hold(CallResource.TOR_FORWARDER, offMain) { forwarder.close() }
            // LiveKit's ICE setup reaches TURN through the forwarder's local port, and signalling
            // goes through an OkHttp client bound to the Tor port.
            privatePort = forwarder.port
            http = CallRouteConfig.privateOkHttp(tunnel)
        }

        // Groups switch on dynacast and simulcast and use the group video profile; 1:1 calls do
        // not.
        val group = start.groupId != null
        val profile = CallMediaProfile.video(group)
        // awaitTelecom suspends. Its answer picks the audio handler and, further down, whether our
        // own route choice is applied.
        val telecom = PrivateTelecom.awaitTelecom()
        // Assigned inside runCatching and read after it when joining, falling back to default
        // ConnectOptions.
        var options: io.livekit.android.ConnectOptions? = null
        // Any exception while building the options, the key provider or the room ends the call
        // with the unsupported note.
        val newRoom = runCatching {
            // The ICE setup is WebRTC's too, so it is made here with the room.
            options = privatePort?.let { port -> access.turn?.let { CallRouteConfig.privateOptions(port, it) } }
                ?: CallRouteConfig.directOptions(access.turn)
            // Both sides derive the same shared frame key from the call key, so each side can
            // decrypt the other's media.
            val keys = BaseKeyProvider()
            keys.setSharedKey(GroupCallPolicy.liveKitSharedKey(key), null)
            LiveKit.create(
                app,
                RoomOptions(
                    adaptiveStream = true,
                    dynacast = group,
                    e2eeOptions = E2EEOptions(keys),
                    videoTrackCaptureDefaults = LocalVideoTrackOptions(
                        captureParams = VideoCaptureParameter(profile.width, profile.height, profile.fps),
                    ),
                    audioTrackPublishDefaults = AudioTrackPublishDefaults(
                        audioBitrate = CallMediaProfile.AUDIO_BITRATE,
                        dtx = CallMediaProfile.AUDIO_DTX,
                        red = CallMediaProfile.AUDIO_RED,
                    ),
                    videoTrackPublishDefaults = VideoTrackPublishDefaults(
                        videoEncoding = VideoEncoding(profile.maxBitrate, profile.fps),
                        simulcast = group,
                    ),
                ),
                LiveKitOverrides(
                    okHttpClient = http,
                    audioOptions = AudioOptions(
                        audioHandler = if (telecom) PrivateTelecom.AudioHandlerForTelecom(app) else CallAudio(app),
                    ),
                ),
            )
        }.getOrElse {
            // Without WebRTC's native library (or any other setup failure) there is no call.
            Log.w(TAG, "room not created (${it.javaClass.simpleName})")
            // The call ends as failed; finish tells the peer only when CallLifecycle says so.
            finish(CallNote(R.string.calls_note_unsupported), CallEnd.FAILED, gen)
            return
        }
        // The generation changed while the room was being built, so the new room is released
        // instead of used.
        if (!isCurrent(gen)) {
            runCatching { newRoom.release() }
            return
        }
        // The room is published only now, and its hold first disconnects, then releases it.
        room = newRoom
        teardown.hold(CallResource.LIVEKIT_ROOM, offMain) {
            runCatching { newRoom.disconnect() }
            newRoom.release()
        }
        // The event collector starts before the join, so events raised during connect are not
        // missed.
        scope.launch { collectRoomEvents(newRoom, gen, app) }
        val joined = runCatching { connectRoom(newRoom, access.url, access.token, options ?: io.livekit.android.ConnectOptions()) }
        // Stops when this call is gone, or when a rejoin replaced room with another room during
        // the join.
        if (!isCurrent(gen) || room !== newRoom) return
        if (joined.isFailure) {
            Log.w(TAG, "room connect failed (${joined.exceptionOrNull()?.javaClass?.simpleName})")
            // A failed rejoin drops the call. A failed first join ends it with the reason from
            // connectFailedNote.
            if (rejoin) drop(gen) else finish(connectFailedNote(gen), CallEnd.FAILED, gen)
            return
        }
        val now = mutableState.value ?: return
        // The mic follows the state's mute flag as it is after the join, not as it was before.
        runCatching { newRoom.localParticipant.setMicrophoneEnabled(!now.muted) }
        // The camera starts only on a video call with the camera on, and its track goes into
        // localVideo for the renderer.
        if (video && now.cameraOn) {
            runCatching { newRoom.localParticipant.setCameraEnabled(true) }
            mutableState.value?.takeIf { isCurrent(gen) }?.let { mutableState.value = it.copy(localVideo = localCameraTrack()) }
        }
        // Without Telecom, our own preferred route is applied. picked=false leaves pickedRoute
        // alone, as the user chose nothing.
        if (!telecom) {
            AudioRoutePlan.preferred(video, audioRoutes())?.let { selectAudioRoute(it, picked = false) }
        }
        // A successful rejoin clears our own reconnecting flag; the peer's flag is left as it is.
        if (rejoin) {
            setReconnecting(gen, on = false)
        }
        // Only remote participants with an identity are counted against the group limit.
        if (group) {
            val others = newRoom.remoteParticipants.values.mapNotNull { it.identity?.value }
            // A room that is already full for this call type ends the call as failed with the
            // group-full note.
            if (GroupCallPolicy.full(video, others.size)) {
                finish(CallNote(R.string.calls_note_group_full), CallEnd.FAILED, gen)
                return
            }
            // startedAt survives rejoins so the call timer keeps counting. On a rejoin the roster
            // is kept; a first join seeds it from the members already present.
            mutableState.value?.takeIf { isCurrent(gen) }?.let {
                mutableState.value = it.copy(
                    phase = CallPhase.IN_CALL,
                    startedAt = it.startedAt ?: System.currentTimeMillis(),
                    people = if (rejoin) it.people else GroupCallRoster.seed(others, System.currentTimeMillis()),
                )
            }
            // The tiles are built right after the join, so members already present show at once.
            refreshGroup(newRoom)
        } else if (newRoom.remoteParticipants.isNotEmpty()) {
            // The peer was in the room first.
            ringTimeout?.cancel()
            // On a 1:1 call, finding the peer already in the room means the call is in progress.
            // Otherwise the phase stays until room events move it.
            mutableState.value?.takeIf { isCurrent(gen) }?.let {
                mutableState.value = it.copy(
                    phase = CallPhase.IN_CALL,
                    startedAt = it.startedAt ?: System.currentTimeMillis(),
                )
            }
        }
        // Diagnostics start with the time connect took, measured from before callAccess.
        scope.launch { startDiagnostics(gen, newRoom, System.currentTimeMillis() - began, app) }
    }

    /** Our local camera track, once it is published. */
    fun localCameraTrack(): VideoTrack? =
        room?.localParticipant?.getTrackPublication(Track.Source.CAMERA)?.track as? VideoTrack

    /** The current room, for renderers. */
    fun room(): Room? = room

    internal fun e2eeKey(sid: String): String = sid

    /**
     * Example: EXCELLENT becomes "excellent".
     */
    internal fun livekitWord(quality: ConnectionQuality): String = quality.name.lowercase()

    /** The server's reason a participant left, when it gave one. */
    internal fun leaveReason(participant: Participant): String? =
        runCatching { participant.participantInfo?.disconnectReason?.name }.getOrNull()

    /** Takes in the E2EE verdict: a call that can't decrypt says so, and rejoins once. */
    fun refreshE2ee(gen: Long) {
        // Does nothing for a replaced call or one already in ENDED.
        val s = mutableState.value?.takeIf { isCurrent(gen) && it.phase != CallPhase.ENDED } ?: return
        // The state's cantDecrypt flag changes only when the verdict differs from what the state
        // already shows.
        val bad = e2eeWatch.cantDecrypt(System.currentTimeMillis())
        if (s.cantDecrypt != bad) mutableState.value = s.copy(cantDecrypt = bad)
        val key = callKey
        val appContext = app
        // The one retry needs a room, a key and a context. decryptRetried makes it happen at most
        // once per call.
        if (bad && !decryptRetried && room != null && key != null && appContext != null) {
            decryptRetried = true
            // A copy of the key is passed, so the retry keeps a usable key even after teardown
            // zero-fills callKey.
            scope.launch { retryDecrypt(appContext, gen, s, key.copyOf()) }
        }
    }

    /** Marks our own ([on]) or the peer's ([peer]) connection as reconnecting or back. */
    internal fun setReconnecting(gen: Long, on: Boolean? = null, peer: Boolean? = null) {
        // Calls for a replaced generation change nothing.
        if (!isCurrent(gen)) return
        if (on != null) selfReconnecting = on
        if (peer != null) peerAway = peer
        val now = selfReconnecting || peerAway
        // Example: we drop at t=1000, so reconnectSince becomes 1000. The peer then drops too, and
        // it stays 1000. We come back while the peer is still away, and it stays 1000. Only when
        // both are back does it become null.
        reconnectSince = if (now) reconnectSince ?: System.currentTimeMillis() else null
        val s = mutableState.value ?: return
        if (s.phase != CallPhase.ENDED && s.reconnecting != now) mutableState.value = s.copy(reconnecting = now)
    }

    /** Our connection to the room is gone: rejoin once if the network took it, else end. */
    internal suspend fun roomLost(context: Context, gen: Long, reason: String?) {
        // Nothing to do for a replaced call or one already in ENDED.
        if (!isCurrent(gen)) return
        val s = mutableState.value ?: return
        if (s.phase == CallPhase.ENDED) return
        // The disconnect reason is mapped to a kind of loss. Together with the phase, the rejoins
        // so far and the outage length, it decides between rejoining and ending.
        val loss = CallContinuity.loss(reason)
        val since = reconnectSince
        val verdict = CallContinuity.roomLost(
            loss, s.phase == CallPhase.IN_CALL, rejoins,
            since?.let { System.currentTimeMillis() - it },
        )
        val key = callKey
        // A rejoin needs the key. Without it, the call ends below even when a rejoin was allowed.
        if (verdict == CallContinuity.RoomLost.REJOIN && key != null) {
            rejoins += 1
            setReconnecting(gen, on = true)
            // direct = !privateRoute: a call already on Tor rejoins through Tor. A call on the
            // ordinary route stays on it even if Tor was switched on meanwhile.
            connect(context, gen, s.callId, key, s.video, !s.privateRoute, true)
            return
        }
        // A network loss that may not rejoin is dropped. Any other loss ends the call as a plain
        // hang-up.
        if (loss == CallContinuity.Loss.NETWORK) drop(gen)
        else finish(CallNote(R.string.call_note_ended), CallEnd.HUNG_UP, gen)
    }

    /** Applies a roster change to the group call's people; a join or leave line shows a while. */
    fun rosterStep(step: (List<GroupCallRoster.Person>) -> GroupCallRoster.Step) {
        // Only a group call that has not ended takes roster changes.
        val s = mutableState.value ?: return
        if (s.groupId == null || s.phase == CallPhase.ENDED) return
        // The step gets the current people list and returns the new list plus any join or leave
        // lines.
        val next = step(s.people)
        // Only the last line is shown. Without a new line, the previous line stays.
        val line = next.lines.lastOrNull()
        mutableState.value = s.copy(people = next.people, groupLine = line ?: s.groupLine)
        if (line != null) {
            val gen = generation
            // The fully qualified name calls the package-level rosterStep, not this method. It
            // receives the generation, which it needs to hide the line later.
            scope.launch { com.renvotro.midnightmessenger.signal.rosterStep(gen, line) }
        }
    }

    /** Rebuilds the group call's tiles from the room. */
    internal fun refreshGroup(room: Room) {
        // Only a group call that has not ended gets tiles.
        val s = mutableState.value ?: return
        if (s.groupId == null || s.phase == CallPhase.ENDED) return
        // Members the roster marks as reconnecting are drawn as away on their tile.
        val away = s.people.filter { it.state == GroupCallRoster.State.RECONNECTING }.map { it.id.toString() }.toSet()
        // Participants without an identity get no tile.
        val remote = room.remoteParticipants.values.mapNotNull { p ->
            val id = p.identity?.value ?: return@mapNotNull null
            // The first unmuted video track of a participant is used; with none, the tile has no
            // video.
            val video = p.videoTrackPublications.firstNotNullOfOrNull { (pub, track) ->
                (track as? VideoTrack)?.takeIf { !pub.muted }
            }
            GroupTile(id, video, id in away)
        }
        // Our own tile shows the camera only while cameraOn is set, even if the track is still
        // published.
        val mine = GroupTile(GroupTile.ME, localCameraTrack()?.takeIf { s.cameraOn })
        // others counts remote tiles. hangUp reads it to decide whether leaving ends the call for
        // everybody.
        mutableState.value = s.copy(
            tiles = listOf(mine) + remote,
            remoteVideos = remote.mapNotNull { it.video },
            others = remote.size,
        )
    }

    /** LiveKit's participant stats for one diagnostics round. */
    internal suspend fun Room.statsRound(): List<CallDiagnostics.Stat> {
        // Publisher and subscriber stats are both asked for; a report that does not arrive is left
        // out.
        val reports = listOfNotNull(
            stats { getPublisherRTCStats(it) },
            stats { getSubscriberRTCStats(it) },
        )
        return reports.flatMap { report ->
            report.statsMap.values.map { CallDiagnostics.Stat(it.id, it.type, it.members) }
        }
    }

    /**
     * A report that does not arrive within 1,500 ms gives null, so one slow side cannot stall a
     * diagnostics round.
     */
    private suspend fun stats(ask: (StatsReportCallback) -> Unit): RTCStatsReport? =
        withTimeoutOrNull(1_500L) {
            suspendCancellableCoroutine<RTCStatsReport> { cont -> ask(StatsReportCallback(cont)) }
        }

    // ---------------------------------------------------------------- the direct (mesh) link

    /** Takes [call] as the current call's direct link, or closes it when [gen] has gone. */
    internal fun adoptDirect(gen: Long, call: DirectCall): DirectCall? {
        // A link made for a replaced or ended call is closed off the main thread and not kept.
        if (!isCurrent(gen) || mutableState.value?.phase == CallPhase.ENDED) {
            offMain { call.close() }
            return null
        }
        // The link becomes the current call's link, and its close is held under DIRECT_CALL, so
        // finish and begin close it.
        direct = call
        teardown.hold(CallResource.DIRECT_CALL, offMain) { call.close() }
        return call
    }

    /** The direct link connected. */
    fun directConnected(gen: Long) {
        // The state change runs on the scope, on the main thread, and checks the generation first.
        scope.launch {
            if (!isCurrent(gen)) return@launch
            ringTimeout?.cancel()
            val s = mutableState.value ?: return@launch
            // The phase changes only when CallLifecycle allows CONNECTED from the current phase.
            // The note set by accepted is shown at this point.
            val next = CallLifecycle.next(s.phase, CallEvent.CONNECTED) ?: return@launch
            mutableState.value = s.copy(
                phase = next,
                startedAt = s.startedAt ?: System.currentTimeMillis(),
                note = directVoiceNote,
            )
        }
    }

    /** The peer's video arrived over the direct link. */
    internal fun directRemoteVideo(callId: String, track: livekit.org.webrtc.VideoTrack) {
        // The track is matched by call id, so a track arriving for a call already replaced is
        // ignored.
        scope.launch {
            mutableState.value?.takeIf { it.callId == callId }?.let { mutableState.value = it.copy(directRemote = track) }
        }
    }

    // ---------------------------------------------------------------- controls

    fun toggleMute() {
        val s = mutableState.value ?: return
        setMuted(!s.muted)
    }

    /**
     * The state changes first, so the button reacts at once. The direct link then follows, and a
     * room through toggleMuteBody.
     */
    private fun setMuted(muted: Boolean) {
        val s = mutableState.value ?: return
        mutableState.value = s.copy(muted = muted)
        // On a room call direct is null, and this does nothing.
        direct?.setMuted(muted)
        scope.launch { toggleMuteBody(muted) }
    }

    /** Telecom moved the audio or changed the mute. */
    fun onTelecomAudio(speaker: Boolean, muted: Boolean?) {
        // The speaker flag follows Telecom's report.
        val s = mutableState.value ?: return
        if (s.speaker != speaker) mutableState.value = s.copy(speaker = speaker)
        // A null mute means Telecom reported no mute change. Otherwise the mute is applied to the
        // state, the direct link and the room, as in setMuted.
        if (muted != null && muted != s.muted) {
            mutableState.value?.let { mutableState.value = it.copy(muted = muted) }
            direct?.setMuted(muted)
            scope.launch { toggleMuteBody(muted) }
        }
    }

    /**
     * The camera button: on a video call it turns our camera on or off; on a voice call it asks the
     * peer to switch to video ([VideoSwitch]).
     */
    fun toggleCamera(context: Context) {
        // On a voice call, the button asks the peer to switch to video instead of toggling the
        // camera.
        val s = mutableState.value ?: return
        if (!s.video) {
            // Asking is possible only on a 1:1 call that is in progress, is not yet video, and is
            // not a mesh call, as VideoSwitch.canAsk decides.
            val canAsk = VideoSwitch.canAsk(s.groupId == null, s.phase == CallPhase.IN_CALL, s.video, s.meshDirect)
            if (canAsk) videoStep(context, s, VideoSwitch.tapCamera(s.videoSwitch, System.currentTimeMillis()))
            return
        }
        // On a video call, the camera state flips.
        val on = !s.cameraOn
        // Turning the camera off drops localVideo at once. Turning it on keeps the old value until
        // the track is published.
        mutableState.value = s.copy(cameraOn = on, localVideo = if (on) s.localVideo else null)
        // The camera of a direct link is switched here and its local video goes into directLocal.
        // A room call goes through toggleCameraBody, then the group tiles are rebuilt.
        val link = direct
        if (link != null) {
            link.setCamera(on)
            mutableState.value?.let { mutableState.value = it.copy(directLocal = if (on) link.localVideo else null) }
        } else {
            // The group tiles are rebuilt after the camera change so that our tile shows the new
            // state.
            scope.launch {
                toggleCameraBody(on, s)
                room?.let { refreshGroup(it) }
            }
        }
    }

    /** Switches between the front and back camera. */
    fun flipCamera() {
        // Does nothing without a call.
        val s = mutableState.value ?: return
        val link = direct
        if (link != null) {
            // The direct link reports which camera it ended on, and the state is updated from that
            // report.
            link.switchCamera { front -> scope.launch { mutableState.value?.let { mutableState.value = it.copy(frontCamera = front) } } }
            return
        }
        // Without a published local LiveKit camera track there is nothing to flip, and the call
        // does nothing.
        val track = localCameraTrack() as? io.livekit.android.room.track.LocalVideoTrack ?: return
        // frontCamera changes only when switchCamera succeeds, so a failed flip leaves the state
        // true to the camera in use.
        val front = !s.frontCamera
        runCatching {
            track.switchCamera(
                position = if (front) io.livekit.android.room.track.CameraPosition.FRONT
                else io.livekit.android.room.track.CameraPosition.BACK,
            )
        }.onSuccess { mutableState.value?.let { mutableState.value = it.copy(frontCamera = front) } }
    }

    /** The user answered the peer's ask to switch to video. */
    fun answerVideo(context: Context, yes: Boolean) {
        // Turns the user's yes or no into a VideoSwitch step, carried out like any other.
        val s = mutableState.value ?: return
        videoStep(context, s, VideoSwitch.answer(s.videoSwitch, yes))
    }

    /** Carries out one [VideoSwitch] step. */
    private fun videoStep(context: Context, s: CallState, step: VideoSwitch.Step) {
        // Falls back to the given context when applicationContext is null.
        val appContext = context.applicationContext ?: context
        val now = System.currentTimeMillis()
        // Both START actions turn the call into a video call with the camera on.
        val startVideo = step.action == VideoSwitch.Do.START_VIDEO ||
            step.action == VideoSwitch.Do.START_VIDEO_AND_SEND_YES
        // Builds on the current state when there is one, else on s. videoLineAt moves only when a
        // new line appears, so the line's fade is timed from when it appeared.
        mutableState.value = (mutableState.value ?: s).copy(
            videoSwitch = step.state,
            videoLineAt = if (step.state.line != null && step.state.line != s.videoSwitch.line) now else s.videoLineAt,
            video = s.video || startVideo,
            cameraOn = if (startVideo) true else s.cameraOn,
        )
        // The signal and the local video start follow the step's action. START_VIDEO_AND_SEND_YES
        // tells the peer first, then starts our video.
        when (step.action) {
            VideoSwitch.Do.NOTHING -> Unit
            VideoSwitch.Do.SEND_ASK -> scope.launch { send(appContext, s, CallAction.VIDEO_ASK) }
            VideoSwitch.Do.SEND_NO -> scope.launch { send(appContext, s, CallAction.VIDEO_NO) }
            VideoSwitch.Do.START_VIDEO -> scope.launch { startVideoHere(s.callId) }
            VideoSwitch.Do.START_VIDEO_AND_SEND_YES -> scope.launch {
                send(appContext, s, CallAction.VIDEO_YES)
                startVideoHere(s.callId)
            }
        }
        // While the step leaves an ask pending or a line shown, a one-second ticker lets
        // VideoSwitch.tick expire the ask and fade the line.
        if (step.state.ask != null || step.state.line != null) {
            val gen = generation
            // The ticker stops when the call is replaced, when the state is gone, or when neither
            // an ask nor a line is left.
            scope.launch {
                // The ask dies by the clock, and the line above the call fades.
                while (isCurrent(gen)) {
                    delay(1_000L)
                    val cur = mutableState.value ?: return@launch
                    // tick gets the current time and the line's start, so an expiry comes out the
                    // same however late a tick runs.
                    val next = VideoSwitch.tick(cur.videoSwitch, System.currentTimeMillis(), cur.videoLineAt)
                    if (next != cur.videoSwitch) {
                        mutableState.value = cur.copy(
                            videoSwitch = next,
                            videoLineAt = if (next.line != null && cur.videoSwitch.line == null) System.currentTimeMillis() else cur.videoLineAt,
                        )
                    }
                    // With no ask pending and no line shown, the ticker has nothing left to time
                    // and stops.
                    if (next.ask == null && next.line == null) return@launch
                }
            }
        }
    }

    /**
     * The app came back on screen after being hidden without picture-in-picture ([shown]): the
     * camera, which Android stopped meanwhile, is restarted.
     */
    fun cameraBackOnScreen(shown: Boolean) {
        val s = mutableState.value ?: return
        val lkRoom = room ?: return
        // CallPip.restartsCamera decides whether a restart is needed. It looks at whether the app
        // was shown without picture-in-picture, the call is live, is video with the camera on, and
        // is not on a direct link.
        if (!CallPip.restartsCamera(shown, CallLifecycle.live(s.phase), s.video, s.cameraOn, direct != null)) return
        scope.launch { CameraBackOnScreen(lkRoom, s).run() }
    }

    // ---------------------------------------------------------------- reactions

    /** Sends reaction [id]; false when the send limit holds it back. */
    fun react(context: Context, id: String): Boolean {
        // Only a call in IN_CALL can send reactions.
        val s = mutableState.value ?: return false
        if (s.phase != CallPhase.IN_CALL) return false
        val now = System.currentTimeMillis()
        // Over the limit, the controls dim for at least DIM_MS from now and nothing is sent.
        if (!reactionLimiter.send(now)) {
            // The dim lasts until the limiter's own end or DIM_MS from now, whichever is later.
            mutableDimUntil.value = reactionLimiter.dimUntil().coerceAtLeast(now + CallReactionSet.DIM_MS)
            return false
        }
        // A send that was still allowed can already put the limiter into its dim window, and the
        // controls then dim until its end.
        if (reactionLimiter.dimmed(now)) mutableDimUntil.value = reactionLimiter.dimUntil()
        val glyph = CallReactionSet.fallback(id) ?: ""
        // Our own reaction shows at once, before the signal goes out. An id without a fallback
        // glyph is emitted with an empty glyph.
        mutableReactions.tryEmit(CallReactionEvent(glyph, mine = true, at = now, reaction = id))
        val appContext = context.applicationContext ?: context
        scope.launch { send(appContext, s, CallAction.REACT, emoji = glyph, reaction = id) }
        return true
    }

    /** The double-tap reaction: the first favourite. */
    fun reactQuick(context: Context) {
        // ReactionFavourites supplies the user's favourites, and CallReactionSet.quick picks the
        // reaction from them.
        react(context, CallReactionSet.quick(ReactionFavourites.get(context)))
    }

    /** The four key-check symbols of the current call, or null before it has a key. */
    fun keyCheck(): List<Int>? = callKey?.takeIf { it.size == 32 }?.let { runCatching { CallKeyCheck.indices(it) }.getOrNull() }

    /** Continues a call whose private route failed over the ordinary route. */
    fun continueDirectly(context: Context) {
        // Works only while the private route has failed and the call still has its key.
        val s = mutableState.value ?: return
        val key = callKey ?: return
        if (!s.privateRouteFailed) return
        // A copy of the key is passed, so the zero-fill on teardown cannot clear it while
        // CallDirectInstead still needs it.
        scope.launch { CallDirectInstead(context, generation, s, key.copyOf()).run() }
    }

    // ---------------------------------------------------------------- signals

    /** One relayed call signal from [peer]. */
    suspend fun onSignal(app: Context, peer: String, call: ChatPayload.Call, relayReceivedAt: Long?) {
        // Every incoming signal refreshes app, so finish and the audio routes have a context even
        // if attach ran long ago.
        this.app = app.applicationContext ?: app
        val me = SignalMessaging.myAccountId()
        val s = mutableState.value
        // A signal concerns the current call only when the call ids match and the call has not
        // ended.
        val current = s != null && s.callId == call.callId && s.phase != CallPhase.ENDED
        // The generation is captured before any handling, so a finish below ends exactly the call
        // that was current on arrival.
        val gen = generation
        when (call.action) {
            // Our own OFFER echoed back from another of our devices is ignored.
            CallAction.OFFER -> if (peer != me) offered(app, peer, call, relayReceivedAt)
            // The peer's device is ringing; only an outgoing call still in CALLING_OUT shows it.
            CallAction.RINGING -> if (current && s!!.phase == CallPhase.CALLING_OUT) {
                mutableState.value = s.copy(ringingThere = true)
            }
            // ACCEPT is ignored for other calls and for group calls. On a ringing call it means
            // one of our own devices answered. On our outgoing call it is the peer's answer.
            CallAction.ACCEPT -> when {
                !current -> Unit
                // Answered on another of our own devices.
                peer == me && s!!.phase == CallPhase.RINGING_IN -> quietEnd(gen, R.string.calls_note_answered_elsewhere)
                // In a group call, members join the room without ACCEPT, so ACCEPT changes
                // nothing.
                s!!.groupId != null -> Unit
                // Only our own outgoing call, still in CALLING_OUT, takes the peer's answer.
                s.phase == CallPhase.CALLING_OUT -> accepted(app, gen, s, call)
            }
            // A DECLINE from our own device ends our ringing quietly. A DECLINE from the peer ends
            // our outgoing 1:1 call, as busy when it carries REASON_BUSY.
            CallAction.DECLINE -> when {
                !current -> Unit
                // Another of our own devices turned the call down, so this one stops ringing
                // quietly.
                peer == me && s!!.phase == CallPhase.RINGING_IN -> quietEnd(gen, R.string.calls_note_declined)
                // peerEnded is set first so that finish does not send an END back.
                s!!.groupId == null && s.phase == CallPhase.CALLING_OUT -> {
                    peerEnded = true
                    // offered sends REASON_BUSY when the peer is already in another call, and it
                    // shows as busy here.
                    if (call.reason == CallReactions.REASON_BUSY) {
                        finish(CallNote(R.string.calls_note_busy), CallEnd.BUSY, gen)
                    } else {
                        finish(CallNote(R.string.calls_note_declined), CallEnd.DECLINED, gen)
                    }
                }
            }
            // An END on a ringing call becomes a missed call. In a group call it is ignored. On
            // any other 1:1 call it ends the call, as failed when the peer sent REASON_FAILED.
            CallAction.END -> when {
                !current -> Unit
                // The caller hung up before we answered, so the call counts as missed.
                s!!.phase == CallPhase.RINGING_IN -> {
                    peerEnded = true
                    finish(CallNote(R.string.call_note_missed), CallEnd.MISSED, gen)
                }
                // A group call goes on after one member sends END.
                s.groupId != null -> Unit
                else -> {
                    // peerEnded is set first so that finish does not send an END back.
                    peerEnded = true
                    if (call.reason == REASON_FAILED) finish(CallNote(R.string.calls_note_failed_there), CallEnd.FAILED, gen)
                    else finish(CallNote(R.string.call_note_ended), CallEnd.HUNG_UP, gen)
                }
            }
            // Only the peer's reactions to the current call are shown; our own echoes are ignored.
            CallAction.REACT -> if (current && peer != me) {
                val now = System.currentTimeMillis()
                // A reaction is keyed by call id and sentAt, so the same signal delivered twice
                // shows once.
                if (CallReactions.showsIncoming(seenReactions, call.callId, call.sentAt, now)) {
                    seenReactions += CallReactions.key(call.callId, call.sentAt)
                    // The set is trimmed from its oldest key, so it never holds more than
                    // SEEN_MAX.
                    while (seenReactions.size > CallReactions.SEEN_MAX) seenReactions.remove(seenReactions.first())
                    val reaction = CallReactionSet.read(call.reaction)
                    // An emoji outside CallReactions.ALLOWED is dropped. The reaction id's
                    // fallback glyph is then shown, or nothing when the id is unknown too.
                    val emoji = call.emoji?.takeIf { it in CallReactions.ALLOWED }
                    if (reaction != null || emoji != null) {
                        // Emitted only when either the reaction id or the emoji is usable. A known
                        // id without an allowed emoji uses its fallback glyph.
                        mutableReactions.tryEmit(
                            CallReactionEvent(emoji ?: CallReactionSet.fallback(reaction!!) ?: "", mine = false, reaction = reaction),
                        )
                    }
                }
            }
            // Video switching exists only on 1:1 calls, and only the peer's signals count.
            CallAction.VIDEO_ASK -> if (current && s!!.groupId == null && peer != me) {
                videoStep(app, s, VideoSwitch.theyAsked(s.videoSwitch, System.currentTimeMillis()))
            }
            CallAction.VIDEO_YES -> if (current && s!!.groupId == null && peer != me) {
                videoStep(app, s, VideoSwitch.theySaidYes(s.videoSwitch, System.currentTimeMillis()))
            }
            CallAction.VIDEO_NO -> if (current && s!!.groupId == null && peer != me) {
                videoStep(app, s, VideoSwitch.theySaidNo(s.videoSwitch))
            }
            // Watch-together signals for the current call are handed to WatchTogether.
            CallAction.WATCH -> if (current && peer != me) WatchTogether.onSignal(app, peer, call.callId, call.watch)
        }
    }

    /** An offer arrived: ring, or answer busy while another call is live. */
    private suspend fun offered(app: Context, peer: String, call: ChatPayload.Call, relayReceivedAt: Long?) {
        val now = System.currentTimeMillis()
        // An offer that is too old when it arrives does not ring.
        if (!CallFreshness.offerRings(now, call.sentAt, relayReceivedAt)) {
            // A 1:1 ring that came too late: the app was likely closed, so offer to ring then.
            if (call.groupId == null && !SignalMessaging.isBlocked(peer)) RingWhenClosed.missedWhileClosed(app)
            return
        }
        // Offers from blocked peers are ignored. The stale-offer branch above checks the same
        // before its prompt.
        if (SignalMessaging.isBlocked(peer)) return
        val s = mutableState.value
        // A second copy of the offer for the call we already hold is ignored.
        if (s != null && s.callId == call.callId) return
        val groupId = call.groupId?.toString()
        // A group offer is dropped when the group is unknown, when its epoch or age makes it
        // unusable, or when the group is too big to ring. It is also dropped when we are already
        // in a call, and then no busy reply is sent.
        if (groupId != null) {
            val group = SignalMessaging.group(groupId) ?: return
            // GroupCallPolicy.usable decides from the offer's epoch against the group's epoch, its
            // sentAt and the current time.
            if (!GroupCallPolicy.usable(call.epoch, group.epoch, call.sentAt, now)) return
            // A big group shows a banner in the chat instead of ringing everybody.
            if (GroupCallRoster.start(group.members.size) != GroupCallRoster.Start.RING) return
            // Already in a call: the group offer is skipped silently.
            if (CallLifecycle.live(s?.phase)) return
        } else if (CallLifecycle.live(s?.phase)) {
            // A 1:1 offer during a live call is answered with a DECLINE carrying REASON_BUSY,
            // which the caller's onSignal turns into a busy end.
            val busy = ChatPayload.Call(
                call.callId, CallAction.DECLINE, call.video, null, now, reason = CallReactions.REASON_BUSY,
            )
            // The busy reply is sent as it is; whether the send worked is not checked.
            SignalMessaging.sendCall(app, peer, busy)
            return
        }
        // An offer without a 32-byte key is ignored, since no room key or key check could come
        // from it.
        val key = call.mediaKey?.takeIf { it.size == 32 } ?: return
        // Nothing rings when CallLifecycle allows no incoming offer from the current phase.
        val phase = CallLifecycle.next(s?.phase, CallEvent.OFFER_IN) ?: return
        // A copy of the key goes to begin, whose teardown will zero-fill it, leaving the payload's
        // own array alone.
        val gen = begin(
            app,
            CallState(
                peer, call.callId, call.video, phase,
                groupId = groupId, epoch = call.epoch, ringFrom = peer, cameraOn = call.video,
                region = call.region, meshDirect = call.sdp != null,
                peerCaps = CallCaps.normalize(call.caps),
            ),
            key.copyOf(),
        )
        // Set after begin, which clears both fields.
        offeredSdp = call.sdp
        offeredMedia = DirectCallMedia.normalize(call.media)
        // The ring timeout runs for this generation, like an outgoing call's.
        ringTimeout = scope.launch { ArmRingTimeout(gen, app).run() }
        val state = mutableState.value ?: return
        // With the call screen already showing, no ringing notification is posted.
        if (!SignalCallNotifications.callScreenVisible) SignalCallNotifications.ring(app, state.video, state)
        // Only a 1:1 caller is told that this device is ringing; group offers get no RINGING
        // reply.
        if (groupId == null) send(app, state, CallAction.RINGING)
    }

    /** The peer answered our offer. */
    private suspend fun accepted(app: Context, gen: Long, s: CallState, call: ChatPayload.Call) {
        // The timeout stops first so it cannot end the call while the answer is handled.
        ringTimeout?.cancel()
        val next = CallLifecycle.next(s.phase, CallEvent.ANSWERED) ?: return
        // The peer's capabilities from the ACCEPT replace ours on record; when it sends none, the
        // ones from the offer stay.
        mutableState.value = s.copy(phase = next, ringingThere = false, peerCaps = CallCaps.normalize(call.caps) ?: s.peerCaps)
        // A room call has no direct link, so there is nothing more to do here.
        val link = direct ?: return
        // A mesh answer without an SDP cannot set up the link, and the call fails with the no-path
        // note.
        val answer = call.sdp ?: run {
            finish(CallNote(R.string.mesh_call_no_path), CallEnd.FAILED, gen)
            return
        }
        // The outcome compares what we offered with the media and SDP of the answer. Example: we
        // offered video and the callee answered voice, which gives one of the two voice notes.
        val outcome = DirectCallMedia.outcome(directOfferedVideo, DirectCallMedia.normalize(call.media), answer)
        val note = when (outcome) {
            DirectCallMedia.Outcome.VOICE_THEY_CANT -> CallNote(R.string.calls_note_voice_they_cant)
            DirectCallMedia.Outcome.VOICE_THEY_CHOSE -> CallNote(R.string.calls_note_voice_they_chose)
            else -> directVoiceNote
        }
        directVoiceNote = note
        mutableState.value?.takeIf { isCurrent(gen) }?.let {
            mutableState.value = it.copy(video = outcome == DirectCallMedia.Outcome.VIDEO, note = note)
        }
        // When the link rejects the answer SDP, the call fails with the no-path note.
        if (!link.accept(answer)) {
            finish(CallNote(R.string.mesh_call_no_path), CallEnd.FAILED, gen)
            return
        }
        scope.launch { watchDirect(gen, app) }
    }

    /** The call was settled on another of our devices: it goes away without a fuss. */
    private fun quietEnd(gen: Long, note: Int) {
        // peerEnded keeps finish from sending an END to the peer for a call our other device
        // settled.
        peerEnded = true
        finish(CallNote(note), CallEnd.HUNG_UP, gen)
        // The call is cleared at once instead of showing the ended screen. Skipped when the call
        // was already replaced.
        if (isCurrent(gen)) dismiss()
    }

    /** Sends one call signal for [s] to its peer, or to its group. */
    private suspend fun send(
        app: Context,
        s: CallState,
        action: CallAction,
        key: ByteArray? = null,
        reason: String? = null,
        emoji: String? = null,
        sdp: String? = null,
        media: List<String>? = null,
        reaction: String? = null,
    ): Boolean = runCatching {
        // Any exception, including a group id that is not a UUID, makes send return false. The
        // negative epoch is raised to 0, and caps go only with OFFER and ACCEPT.
        SignalMessaging.sendCall(
            app,
            s.peerAccountId,
            ChatPayload.Call(
                s.callId, action, s.video, key, System.currentTimeMillis(),
                groupId = s.groupId?.let { UUID.fromString(it) },
                epoch = s.epoch.coerceAtLeast(0),
                reason = reason,
                emoji = emoji,
                sdp = sdp,
                media = media,
                region = s.region,
                caps = if (action == CallAction.OFFER || action == CallAction.ACCEPT) CallCaps.MINE else null,
                reaction = reaction,
            ),
        )
    }.getOrDefault(false)

    /**
     * Sent as the END reason on failure; the peer's onSignal matches it to show its failed note.
     */
    private const val REASON_FAILED = "failed"

    // ---------------------------------------------------------------- audio routes

    /** The places the call's sound can go right now. */
    fun audioRoutes(): List<AudioRouteOption> {
        // When Telecom lists the routes, its list is used as it is.
        PrivateTelecom.routes()?.let { return it }
        // Without a context or an AudioManager, there are no routes to list.
        val context = app ?: return emptyList()
        val am = context.getSystemService(AudioManager::class.java) ?: return emptyList()
        val out = mutableListOf<AudioRouteOption>()
        // The earpiece is listed only on devices with telephony.
        if (context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            out += AudioRouteOption(AudioRouteKind.EARPIECE)
        }
        // The speaker is always listed.
        out += AudioRouteOption(AudioRouteKind.SPEAKER)
        // Each wired or USB headset device adds a WIRED entry. Each SCO device adds a BLUETOOTH
        // entry whose key is "bt:" plus the device id.
        for (d in am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            when (d.type) {
                AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                AudioDeviceInfo.TYPE_USB_HEADSET -> out += AudioRouteOption(AudioRouteKind.WIRED)
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO ->
                    out += AudioRouteOption(AudioRouteKind.BLUETOOTH, d.productName?.toString(), "bt:${d.id}")
            }
        }
        // AudioRoutePlan.ordered decides the order the user sees.
        return AudioRoutePlan.ordered(out)
    }

    /** Where the call's sound goes now. */
    fun audioRoute(): AudioRouteOption? {
        // Telecom's route, when it reports one, wins.
        PrivateTelecom.route()?.let { return it }
        val am = app?.getSystemService(AudioManager::class.java) ?: return null
        // From API 31 the current communication device tells the route. With none set, the route
        // the user picked is used.
        if (Build.VERSION.SDK_INT >= 31) {
            val device = am.communicationDevice ?: return pickedRoute
            // Any device type other than speaker, earpiece or SCO, such as a USB headset, counts
            // as wired.
            return when (device.type) {
                AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> AudioRouteOption(AudioRouteKind.SPEAKER)
                AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> AudioRouteOption(AudioRouteKind.EARPIECE)
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO ->
                    AudioRouteOption(AudioRouteKind.BLUETOOTH, device.productName?.toString(), "bt:${device.id}")
                else -> AudioRouteOption(AudioRouteKind.WIRED)
            }
        }
        // Before API 31 only the speakerphone flag can be read. Otherwise the user's pick is used.
        @Suppress("DEPRECATION")
        return if (am.isSpeakerphoneOn) AudioRouteOption(AudioRouteKind.SPEAKER) else pickedRoute
    }

    /** Moves the call's sound to [option]. */
    fun selectAudioRoute(option: AudioRouteOption): Boolean = selectAudioRoute(option, picked = true)

    /**
     * picked tells a user choice from connect's automatic choice; only a user choice is kept in
     * pickedRoute.
     */
    private fun selectAudioRoute(option: AudioRouteOption, picked: Boolean): Boolean {
        // When Telecom manages the audio, the choice goes to it and its answer is returned.
        if (PrivateTelecom.managesAudio()) return PrivateTelecom.selectRoute(option)
        val am = app?.getSystemService(AudioManager::class.java) ?: return false
        // An exception, or no matching device, makes the choice fail, and nothing is updated.
        val ok = runCatching {
            if (Build.VERSION.SDK_INT >= 31) {
                val wanted = when (option.kind) {
                    AudioRouteKind.SPEAKER -> setOf(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
                    AudioRouteKind.EARPIECE -> setOf(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
                    AudioRouteKind.WIRED -> setOf(
                        AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                        AudioDeviceInfo.TYPE_USB_HEADSET,
                    )
                    AudioRouteKind.BLUETOOTH -> setOf(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
                }
                // Example: the key "bt:7" matches only the SCO device with id 7. A key without the
                // "bt:" prefix accepts any SCO device.
                val device = am.availableCommunicationDevices.firstOrNull {
                    it.type in wanted && (option.kind != AudioRouteKind.BLUETOOTH || !option.key.startsWith("bt:") ||
                        option.key == "bt:${it.id}")
                } ?: return@runCatching false
                // setCommunicationDevice's own result becomes the outcome.
                am.setCommunicationDevice(device)
            } else {
                // Before API 31 the route is set with the speakerphone flag and Bluetooth SCO, and
                // this branch always counts as done.
                @Suppress("DEPRECATION")
                am.isSpeakerphoneOn = option.kind == AudioRouteKind.SPEAKER
                @Suppress("DEPRECATION")
                if (option.kind == AudioRouteKind.BLUETOOTH) am.startBluetoothSco() else am.stopBluetoothSco()
                true
            }
        }.getOrDefault(false)
        // On success the direct link's speaker and the state's speaker flag follow the new route.
        if (ok) {
            // Only a route the user picked is kept as pickedRoute.
            if (picked) pickedRoute = option
            // On a room call direct is null, and this does nothing.
            direct?.setSpeaker(option.kind == AudioRouteKind.SPEAKER)
            mutableState.value?.let { mutableState.value = it.copy(speaker = option.kind == AudioRouteKind.SPEAKER) }
        }
        return ok
    }

    /** The speaker button: the next route in the cycle. */
    fun nextAudioRoute() {
        // AudioRoutePlan.next picks the route after the current one among the available routes.
        // When it gives none, nothing changes.
        val next = AudioRoutePlan.next(audioRoute(), audioRoutes()) ?: return
        selectAudioRoute(next)
    }

    /** The audio route as one word, for the diagnostics line. */
    internal fun audioRouteWord(context: Context): String =
        audioRoute()?.kind?.name?.lowercase() ?: if (context.getSystemService(AudioManager::class.java) == null) "none" else "unknown"

    /** The call's audio when Telecom doesn't manage it: communication mode and audio focus. */
    private class CallAudio(context: Context) : AudioHandler {
        /**
         * A null AudioManager makes start and stop do nothing.
         */
        private val am = context.applicationContext.getSystemService(AudioManager::class.java)
        /**
         * Kept so that stop abandons the same request that start made.
         */
        private var focus: android.media.AudioFocusRequest? = null

        /**
         * Puts the audio into communication mode and requests transient voice focus. Each step is
         * allowed to fail on its own.
         */
        override fun start() {
            val manager = am ?: return
            runCatching { manager.mode = AudioManager.MODE_IN_COMMUNICATION }
            // The attributes mark the stream as speech for voice communication.
            val request = android.media.AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(
                    android.media.AudioAttributes.Builder()
                        .setUsage(android.media.AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build(),
                ).build()
            focus = request
            runCatching { manager.requestAudioFocus(request) }
        }

        /**
         * Undoes start: the focus is abandoned, the communication device cleared on API 31 and up,
         * and the mode set back to normal.
         */
        override fun stop() {
            val manager = am ?: return
            focus?.let { runCatching { manager.abandonAudioFocusRequest(it) } }
            focus = null
            if (Build.VERSION.SDK_INT >= 31) runCatching { manager.clearCommunicationDevice() }
            runCatching { manager.mode = AudioManager.MODE_NORMAL }
        }
    }
}
