/*
 * Draws the private call's on-screen layer from the collected `SignalCalls.state`. It shows the
 * full screen, the floating bubble or nothing, and inside the full screen it picks one of three
 * stages: a group stage, a one-to-one video stage, or the plain stage with avatar, orb and
 * controls. `CallLayer` keeps the dialog flags and the last-touch time, and the controls over
 * video hide `CallChrome.HIDE_AFTER_MS` after the last touch while auto-hide is allowed. Buttons
 * call `SignalCalls` actions, and the changed state comes back through the same flow to redraw the
 * screen. Video is painted by `SurfaceViewRenderer` views: LiveKit tracks through the room, direct
 * tracks through the direct session's EGL context, and dispose effects release the renderers.
 */
package com.renvotro.midnightmessenger.signal

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntOffset
import com.renvotro.midnightmessenger.calling.CallChromeState
import kotlin.math.roundToInt
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.CloseFullscreen
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.OndemandVideo
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.calling.AnswerHandle
import com.renvotro.midnightmessenger.calling.AudioRouteKind
import com.renvotro.midnightmessenger.calling.CALL_GREEN
import com.renvotro.midnightmessenger.calling.CALL_INK
import com.renvotro.midnightmessenger.calling.CALL_MUTED
import com.renvotro.midnightmessenger.calling.CALL_RED
import com.renvotro.midnightmessenger.calling.CallAvatar
import com.renvotro.midnightmessenger.calling.CallBubble
import com.renvotro.midnightmessenger.calling.CallBubbleState
import com.renvotro.midnightmessenger.calling.CallChip
import com.renvotro.midnightmessenger.calling.CallChrome
import com.renvotro.midnightmessenger.calling.CallIdentity
import com.renvotro.midnightmessenger.calling.CallKeyCheckDialog
import com.renvotro.midnightmessenger.calling.CallOrb
import com.renvotro.midnightmessenger.calling.CallOrbCaption
import com.renvotro.midnightmessenger.calling.CallRoundButton
import com.renvotro.midnightmessenger.calling.CallSecurity
import com.renvotro.midnightmessenger.calling.CallSecurityBadge
import com.renvotro.midnightmessenger.calling.CallStageInfo
import com.renvotro.midnightmessenger.calling.CallStageLayout
import com.renvotro.midnightmessenger.calling.VideoSwitch
import com.renvotro.midnightmessenger.calling.callBackground
import com.renvotro.midnightmessenger.calling.weakLineText
import com.renvotro.midnightmessenger.privacy.TorController
import com.renvotro.midnightmessenger.signalpilot.CallCaps
import com.renvotro.midnightmessenger.signalpilot.CallDiagnostics
import com.renvotro.midnightmessenger.signalpilot.GroupLayout
import com.renvotro.midnightmessenger.ui.AppAlertDialog
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.PersonAvatar
import io.livekit.android.renderer.SurfaceViewRenderer
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.delay
import livekit.org.webrtc.RendererCommon

/**
 * The private call's own layer, drawn above everything during a call: the full call screen, or
 * the floating bubble while the call is minimised. Nothing without a call.
 */
@Composable
fun SignalCallScreen() {
    // Each new call state recomposes this whole layer, and a null value means there is no call.
    val call by SignalCalls.state.collectAsState()
    val minimised by CallBubbleState.minimised.collectAsState()
    // Copied into a plain local because a delegated `by` property can't be smart-cast, and the
    // FULL branch below needs `current` as non-null.
    val current = call
    // Stays null when there is no call, and that null is passed on to `follow` and `view`.
    val phase = current?.phase?.bubblePhase()
    // A call that can't be folded away (ringing, ended, gone) opens the full screen again.
    LaunchedEffect(phase) { CallBubbleState.follow(phase) }
    // The view comes from the phase and the minimised flag together; a FULL view without a call
    // draws nothing.
    when (CallBubble.view(phase, minimised)) {
        CallBubble.View.NONE -> Unit
        CallBubble.View.BUBBLE -> CallBubbleHost()
        CallBubble.View.FULL -> if (current != null) CallLayer(current)
    }
    // Composed next to whichever view was chosen, including the bubble and NONE, as long as a call
    // exists.
    if (current != null) WatchVideoHost()
}

/** The full call screen, with the bookkeeping of whether it is on show. */
@Composable
private fun CallLayer(s: CallState) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // While the screen is up, the incoming call needs no notification and the ring plays here.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, _ ->
            val shown = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            SignalCallNotifications.setCallScreenVisible(shown)
            // Ringing is stopped only on becoming shown; hiding the screen again doesn't restart
            // it here.
            if (shown) SignalCallNotifications.stopRinging(context)
            CallTones.setScreenVisible(context, shown)
        }
        lifecycle.addObserver(observer)
        // The returned object is what Compose disposes when the layer leaves composition or the
        // lifecycle owner changes.
        SignalCallLayerDisposable(lifecycle, observer, context)
    }
    // Back minimises only in phases that `canMinimise` allows; in any other phase the handler is
    // disabled and Back goes to the next handler.
    BackHandler(enabled = CallBubble.canMinimise(s.phase.bubblePhase())) { CallBubbleState.minimise() }

    val who = rememberCallWho(s)
    // The four dialog flags survive recomposition but reset whenever `CallLayer` leaves
    // composition, for example when the bubble takes over.
    var keyCheck by remember { mutableStateOf(false) }
    var details by remember { mutableStateOf(false) }
    var routes by remember { mutableStateOf(false) }
    var watchLink by remember { mutableStateOf(false) }
    // Kept as the state object rather than a delegated value, so the tap handler can flip it
    // directly.
    val chromeShown = remember { mutableStateOf(true) }
    // Uptime in milliseconds; every write restarts the hide timer below.
    val lastTouch = remember { mutableLongStateOf(android.os.SystemClock.uptimeMillis()) }

    val group = s.groupId != null
    // Prefers the dedicated remote track and otherwise falls back to the first entry of the list.
    val theirVideo = s.remoteVideo ?: s.remoteVideos.firstOrNull()
    // A group call counts even with no tracks. When a group call is connected, though, the group
    // stage below is chosen before this flag is looked at.
    val videoShown = s.video && s.phase == CallPhase.IN_CALL &&
        (theirVideo != null || s.directRemote != null || group)
    val connected = s.phase == CallPhase.IN_CALL
    // Any trouble flag is passed on so the chrome can stay up while the call misbehaves.
    val problem = s.reconnecting || s.cantDecrypt || s.weak || s.privateRouteFailed
    val askOpen = s.videoSwitch.ask == VideoSwitch.Ask.THEIRS
    // Every open dialog or pending video question counts as one "busy" input here, along with the
    // video, connection and trouble flags.
    val autoHide = CallChrome.autoHides(videoShown, connected, problem, askOpen || keyCheck || details || routes, false)

    // The controls fade a while after the last touch, when they may.
    LaunchedEffect(autoHide, lastTouch.longValue) {
        // When hiding isn't allowed, the chrome is forced back into view at once instead of
        // waiting.
        if (!autoHide) {
            chromeShown.value = true
            return@LaunchedEffect
        }
        delay(CallChrome.HIDE_AFTER_MS)
        chromeShown.value = false
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(callBackground(CallSecurity.PRIVATE))
            .pointerInput(Unit) { CallScreenTouchHandler(lastTouch).run(this) }
            .pointerInput(autoHide, connected) {
                CallScreenTapHandler(autoHide, connected, chromeShown, context).run(this)
            },
    ) {
        // The group stage wins over the video stage when both would apply.
        when {
            group && connected -> GroupStage(s, Modifier.fillMaxSize())
            // Touches on the video stage, such as dragging the self view, count as touches for the
            // hide timer.
            videoShown -> VideoStage(s, Modifier.fillMaxSize()) { lastTouch.longValue = android.os.SystemClock.uptimeMillis() }
        }
        val info = stageInfo(s, who, onKeyCheck = { keyCheck = true }, onDetails = { details = true })
        // The plain stage draws when neither full-screen stage is shown, and there it ignores
        // `chromeShown`, so its controls never hide.
        if (!videoShown && !(group && connected)) {
            CallStageLayout(
                top = { wide ->
                    CallSecurityBadge(CallSecurity.PRIVATE, compact = wide, onLongPress = { keyCheck = true })
                    Spacer(Modifier.height(12.dp))
                    CallAvatar(info, if (wide) 92 else 116)
                    CallIdentity(info, compact = wide)
                    CallExtras(s)
                },
                orb = {
                    CallOrb(CallSecurity.PRIVATE, who.name, connected, Modifier.fillMaxWidth().aspectRatio(1.6f))
                    CallOrbCaption(CallSecurity.PRIVATE, group)
                },
                controls = {
                    CallControls(s, onRoutes = { routes = true }, onWatch = { watchLink = true })
                },
            )
        } else if (chromeShown.value) {
            // Over a video or group stage, the badge, identity, extras and controls are composed
            // only while `chromeShown` is true.
            Column(
                Modifier.fillMaxSize().safeDrawingPadding().padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                CallSecurityBadge(CallSecurity.PRIVATE, compact = true, onLongPress = { keyCheck = true })
                CallIdentity(info, compact = true)
                CallExtras(s)
                Spacer(Modifier.weight(1f))
                CallControls(s, onRoutes = { routes = true }, onWatch = { watchLink = true })
            }
        }
        // Group calls pass an empty name and one-to-one calls pass the peer's name.
        CallReactionOverlay(SignalCalls.reactions, if (group) "" else who.name)
    }

    // The dialogs are composed after the `Box`, outside its pointer handlers, and each one clears
    // its own flag when closed.
    if (keyCheck) CallKeyCheckDialog(SignalCalls.keyCheck()) { keyCheck = false }
    if (details) CallDetailsDialog(s) { details = false }
    if (routes) AudioRoutesDialog { routes = false }
    if (watchLink) WatchLinkDialog { watchLink = false }
}

/** What the call stage paints for [s]. */
@Composable
private fun stageInfo(s: CallState, who: CallWho, onKeyCheck: () -> Unit, onDetails: () -> Unit): CallStageInfo {
    val context = LocalContext.current
    // Both FAILED and DROPPED count as failed, for the chip and for the retry action alike.
    val failed = s.end == CallEnd.FAILED || s.end == CallEnd.DROPPED
    // `CallChip.of` may return null, and then the label below is null as well.
    val chip = CallChip.of(s.phase.name, s.ringingThere, s.reconnecting, s.weak, failed, s.cantDecrypt)
    val chipLabel = when (chip) {
        null -> null
        CallChip.CONNECTING -> stringResource(R.string.call_chip_connecting)
        CallChip.RINGING -> stringResource(R.string.call_status_ringing)
        CallChip.CONNECTED -> stringResource(R.string.call_status_connected)
        CallChip.RECONNECTING -> stringResource(R.string.call_status_reconnecting)
        CallChip.WEAK -> stringResource(R.string.calls_chip_weak)
        CallChip.FAILED -> stringResource(R.string.calls_chip_failed)
        CallChip.CANT_DECRYPT -> stringResource(R.string.calls_chip_cant_decrypt)
    }
    // The `when` covers all five phases, so adding a phase makes this fail to compile until a
    // string is chosen for it.
    val status = stringResource(
        when (s.phase) {
            CallPhase.RINGING_IN -> if (s.video) R.string.calls_incoming_video else R.string.calls_incoming_voice
            CallPhase.CALLING_OUT -> R.string.call_phase_calling
            CallPhase.CONNECTING -> R.string.call_phase_connecting
            CallPhase.IN_CALL -> R.string.call_phase_in_call
            CallPhase.ENDED -> R.string.call_phase_ended
        },
    )
    // A note carries either literal text or a resource id with format arguments, and the literal
    // text wins.
    val note = s.note?.let { it.text ?: context.getString(it.res, *it.args.toTypedArray()) }
    // Set only for one-to-one calls that have a non-empty account id; otherwise it is null, which
    // turns off the username and retry below.
    val peer = s.peerAccountId.takeIf { s.groupId == null && it.isNotEmpty() }
    // Retry appears only for an ended, failed one-to-one call, and it starts a new call to the
    // same peer with the same video flag.
    val retry: (() -> Unit)? = if (s.phase == CallPhase.ENDED && failed && peer != null) {
        { SignalCalls.start(context, peer, s.video) }
    } else null
    // The call's length is taken once, when it ends.
    val endedAt = remember(s.callId, s.phase) { System.currentTimeMillis() }
    // Example: `startedAt` 10 000 and `endedAt` 75 500 give 65 500 ms, and integer division by
    // 1000 yields 65 seconds. It is null if the call never started or hasn't ended.
    val endedSeconds = s.startedAt?.takeIf { s.phase == CallPhase.ENDED }
        ?.let { ((endedAt - it) / 1000).toInt() }
    // `connectedAt` is given only while in the call and not reconnecting. Quality is given only
    // for a one-to-one call that is in progress.
    return CallStageInfo(
        name = who.name,
        username = peer?.let { SignalMessaging.contact(it)?.username },
        photoJpeg = who.photo,
        avatarKey = who.key,
        status = status,
        connectedAt = s.startedAt.takeIf { s.phase == CallPhase.IN_CALL && !s.reconnecting },
        security = CallSecurity.PRIVATE,
        live = s.phase == CallPhase.IN_CALL,
        ringing = s.phase == CallPhase.RINGING_IN || s.phase == CallPhase.CALLING_OUT,
        ended = s.phase == CallPhase.ENDED,
        note = note,
        endedSeconds = endedSeconds,
        chip = chip,
        chipLabel = chipLabel,
        chipHelper = if (chip == CallChip.CANT_DECRYPT) stringResource(R.string.call_key_check_action) else null,
        onRetry = retry,
        onDetails = if (s.phase == CallPhase.IN_CALL) onDetails else null,
        quality = s.myQuality.takeIf { s.phase == CallPhase.IN_CALL && s.groupId == null },
        weakLine = weakLineText(s.weakLine),
        onTimerRow = if (chip == CallChip.CANT_DECRYPT) onKeyCheck else onDetails,
    )
}

/** The lines under the caller: route, the video ask, a private route that failed, the roster line. */
@Composable
private fun CallExtras(s: CallState) {
    val context = LocalContext.current
    // `CallRouteLine.of` may give no line, and then nothing is drawn for the route.
    CallRouteLine.of(
        s.phase == CallPhase.ENDED, s.meshDirect, s.privateRoute, TorController.isEnabled(context),
    )?.let { line ->
        Text(stringResource(line.text), color = CALL_MUTED, fontSize = AppType.bodySmall, textAlign = TextAlign.Center)
    }
    // The way out of a failed private route is offered only while the call hasn't ended.
    if (s.privateRouteFailed && s.phase != CallPhase.ENDED) {
        TextButton({ SignalCalls.continueDirectly(context) }) {
            Text(stringResource(R.string.calls_continue_directly), color = CALL_INK)
        }
    }
    // The roster line's id is turned into a string for the name lookup.
    s.groupLine?.let { line ->
        val name = SignalMessaging.displayNameOf(line.id.toString())
        Text(
            stringResource(
                if (line.kind == com.renvotro.midnightmessenger.signalpilot.GroupCallRoster.LineKind.JOINED) {
                    R.string.calls_group_joined
                } else R.string.calls_group_left,
                name,
            ),
            color = CALL_MUTED, fontSize = AppType.bodySmall,
        )
    }
    when {
        // At most one video-switch line shows, checked in order: their question first, then my
        // pending ask, then declined, then no answer.
        s.videoSwitch.ask == VideoSwitch.Ask.THEIRS -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(stringResource(R.string.calls_video_asked), color = CALL_INK, textAlign = TextAlign.Center)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Answering false declines their request and answering true accepts it; both go
                // through `answerVideo` with the context.
                TextButton({ SignalCalls.answerVideo(context, false) }) {
                    Text(stringResource(R.string.calls_video_no), color = CALL_MUTED)
                }
                TextButton({ SignalCalls.answerVideo(context, true) }) {
                    Text(stringResource(R.string.calls_video_yes), color = CALL_INK)
                }
            }
        }
        s.videoSwitch.ask == VideoSwitch.Ask.MINE ->
            Text(stringResource(R.string.calls_video_asking), color = CALL_MUTED, fontSize = AppType.bodySmall)
        s.videoSwitch.line == VideoSwitch.Line.DECLINED ->
            Text(stringResource(R.string.calls_video_declined), color = CALL_MUTED, fontSize = AppType.bodySmall)
        s.videoSwitch.line == VideoSwitch.Line.NO_ANSWER ->
            Text(stringResource(R.string.calls_video_no_answer), color = CALL_MUTED, fontSize = AppType.bodySmall)
    }
}

/** The buttons for the call's phase. */
@Composable
private fun CallControls(s: CallState, onRoutes: () -> Unit, onWatch: () -> Unit) {
    val context = LocalContext.current
    when (s.phase) {
        // An incoming call gets only the answer handle and a decline button; none of the in-call
        // controls show.
        CallPhase.RINGING_IN -> {
            // The answer icon follows the kind of call: a camera for video, a phone for voice.
            AnswerHandle(
                label = stringResource(R.string.call_answer),
                hint = stringResource(R.string.calls_answer_hint),
                description = stringResource(R.string.call_answer_description),
                icon = if (s.video) Icons.Default.Videocam else Icons.Default.Call,
                container = CALL_GREEN,
                onAnswer = { SignalCalls.accept(context) },
            )
            Spacer(Modifier.height(16.dp))
            CallRoundButton(
                stringResource(R.string.action_decline), Icons.Default.CallEnd, { SignalCalls.decline(context) },
                container = CALL_RED, size = 64, description = stringResource(R.string.call_decline_description),
            )
        }
        // After the call ends, the only control is Close, which dismisses the call state.
        CallPhase.ENDED -> TextButton({ SignalCalls.dismiss() }) {
            Text(stringResource(R.string.action_close), color = CALL_INK)
        }
        else -> Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(16.dp)) {
            if (s.phase == CallPhase.IN_CALL) {
                // Reactions are offered only once the call is connected.
                CallReactionsButton(onReact = { SignalCalls.react(context, it) })
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                CallRoundButton(
                    stringResource(if (s.muted) R.string.call_unmute else R.string.call_mute),
                    if (s.muted) Icons.Default.MicOff else Icons.Default.Mic,
                    { SignalCalls.toggleMute() },
                    selected = s.muted,
                )
                // The speaker button is highlighted if either the active route is the speaker or
                // the state's speaker flag is set.
                val speaker = SignalCalls.audioRoute()?.kind == AudioRouteKind.SPEAKER || s.speaker
                CallRoundButton(
                    stringResource(R.string.call_speaker), Icons.AutoMirrored.Filled.VolumeUp,
                    {
                        // With a headset around the picker shows every route; else the tap cycles.
                        if (SignalCalls.audioRoutes().any { it.headset }) onRoutes() else SignalCalls.nextAudioRoute()
                    },
                    selected = speaker,
                )
                // Whether an upgrade to video may be asked depends on the call being one-to-one
                // and connected, on the video flag and on whether the call is mesh-direct.
                val canAsk = VideoSwitch.canAsk(s.groupId == null, s.phase == CallPhase.IN_CALL, s.video, s.meshDirect)
                // In a voice call, the camera button is enabled only when a video ask is allowed;
                // its tap always goes through `toggleCamera`.
                CallRoundButton(
                    stringResource(R.string.calls_camera),
                    if (s.video && s.cameraOn) Icons.Default.Videocam else Icons.Default.VideocamOff,
                    { SignalCalls.toggleCamera(context) },
                    selected = s.video && s.cameraOn,
                    enabled = s.video || canAsk,
                )
                // The flip button is offered only while this is a video call and the camera is on.
                if (s.video && s.cameraOn) {
                    CallRoundButton(stringResource(R.string.calls_flip_camera), Icons.Default.Cameraswitch, { SignalCalls.flipCamera() })
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                CallRoundButton(stringResource(R.string.calls_minimise), Icons.Default.CloseFullscreen, { CallBubbleState.minimise() })
                // Watch-together needs all four: a one-to-one call, connected, not mesh-direct,
                // and a peer whose capabilities include WATCH.
                if (s.groupId == null && s.phase == CallPhase.IN_CALL && !s.meshDirect &&
                    CallCaps.has(s.peerCaps, CallCaps.WATCH)
                ) {
                    CallRoundButton(stringResource(R.string.calls_watch_together), Icons.Default.OndemandVideo, onWatch)
                }
                CallRoundButton(
                    stringResource(R.string.call_end), Icons.Default.CallEnd, { SignalCalls.hangUp(context) },
                    container = CALL_RED, size = 64, description = stringResource(R.string.call_end_description),
                )
            }
        }
    }
}

/** A one-to-one video call: their video fills the screen, ours sits in a corner it can be dragged to. */
@Composable
private fun VideoStage(s: CallState, modifier: Modifier, onTouch: () -> Unit) {
    // The swap choice lives only as long as this stage stays composed; leaving video resets it to
    // their video full screen.
    var swapped by remember { mutableStateOf(false) }
    val theirs = s.remoteVideo ?: s.remoteVideos.firstOrNull()
    val mine = s.localVideo?.takeIf { s.cameraOn }
    // Swapping needs a remote source and a local source, each of which may be a LiveKit track or a
    // direct track.
    val canSwap = CallChrome.canSwap(false, theirs != null || s.directRemote != null, mine != null || s.directLocal != null)
    val density = LocalDensity.current
    // The self view's width, height and margin are converted to pixels once per composition, then
    // unpacked from a three-item list.
    val (w, h, margin) = with(density) { listOf(CallChrome.WIDTH.dp.toPx(), CallChrome.HEIGHT.dp.toPx(), 16.dp.toPx()) }
    // Starts at all zeros; a right edge of 0 or less means the area hasn't been measured yet.
    val area = remember { mutableStateOf(CallChrome.Area(0f, 0f, 0f, 0f)) }
    // Starts from the shared `CallChromeState.corner`, and each placement writes the corner back,
    // so the chosen corner survives the stage leaving and returning.
    val settled = remember { mutableStateOf(CallChromeState.corner) }
    val tucked = remember { mutableStateOf(false) }
    val dragging = remember { mutableStateOf(false) }
    val placed = remember { mutableStateOf(false) }
    // Top-left offset of the self view in pixels, measured inside the padded box that reports
    // `area`.
    val spot = remember { Animatable(Offset.Zero, Offset.VectorConverter) }
    // The drag handler is keyed on `Unit` and never restarts, so it reads the latest `onTouch`
    // through this holder.
    val touch = rememberUpdatedState(onTouch)
    val scope = rememberCoroutineScope()
    // The first placement jumps to the corner; later ones (a drop, a new area) spring there.
    LaunchedEffect(settled.value, area.value, dragging.value) {
        // Skips placement until the padded box has reported a real size.
        if (area.value.right <= 0f) return@LaunchedEffect
        CallChromeState.corner = settled.value
        val target = CallChrome.place(settled.value, w, h, area.value, margin)
        // The first placement snaps with no animation; later ones animate through
        // `animateSpotToTarget`, which also receives the dragging flag.
        if (placed.value) animateSpotToTarget(spot, target, dragging) else spot.snapTo(Offset(target.x, target.y))
        placed.value = true
    }
    Box(modifier) {
        // The large view shows our own video when swapped and swapping is possible, and otherwise
        // shows theirs, preferring the LiveKit track over the direct one.
        val big: @Composable (Modifier) -> Unit = { m ->
            if (swapped && canSwap) OwnVideo(s, m) else {
                when {
                    theirs != null -> CallVideo(theirs, mirror = false, modifier = m)
                    s.directRemote != null -> DirectVideo(s.directRemote, mirror = false, modifier = m)
                }
            }
        }
        big(Modifier.fillMaxSize())
        // The area is the box inside the system bars, in pixels, with its origin at zero, so the
        // self view can't be placed under those bars.
        Box(Modifier.fillMaxSize().safeDrawingPadding().onSizeChanged { area.value = CallChrome.Area(0f, 0f, it.width.toFloat(), it.height.toFloat()) }) {
            val corner = Modifier
                .offset { IntOffset(spot.value.x.roundToInt(), spot.value.y.roundToInt()) }
                .size(width = CallChrome.WIDTH.dp, height = CallChrome.HEIGHT.dp)
                .clip(RoundedCornerShape(14.dp))
                .pointerInput(Unit) { detectSelfViewDrag(dragging, touch, spot, w, h, area, settled, tucked, scope) }
                .clickable(enabled = canSwap) { swapped = !swapped }
            // When swapped, the corner shows their video; when not, it shows ours, but only if a
            // local source exists.
            if (swapped && canSwap) {
                Box(corner) {
                    when {
                        theirs != null -> CallVideo(theirs, mirror = false, modifier = Modifier.fillMaxSize())
                        s.directRemote != null -> DirectVideo(s.directRemote, mirror = false, modifier = Modifier.fillMaxSize())
                    }
                }
            } else if (mine != null || s.directLocal != null) {
                OwnVideo(s, corner)
            }
        }
    }
}

/**
 * The LiveKit local track is used only while the camera is on. Otherwise a direct local track is
 * used whenever one exists, whatever `cameraOn` says, mirrored when the front camera is active.
 */
@Composable
private fun OwnVideo(s: CallState, modifier: Modifier) {
    val mine = s.localVideo
    when {
        mine != null && s.cameraOn -> CallVideo(mine, mirror = s.frontCamera, modifier = modifier)
        s.directLocal != null -> DirectVideo(s.directLocal, mirror = s.frontCamera, modifier = modifier)
    }
}

/** A group call: the speaker on stage, a gallery of pages, or only those sending video. */
@Composable
private fun GroupStage(s: CallState, modifier: Modifier) {
    val context = LocalContext.current
    // The layout mode and the pinned tile come from `CallLayout`'s flows; the tiles below also
    // write `pinned`.
    val shown by CallLayout.shown.collectAsState()
    val pinned by CallLayout.pinned.collectAsState()
    // `Order` and `Stage` are remembered, so they keep their history across recompositions, and
    // both are fed the current wall-clock time.
    val order = remember { GroupLayout.Order() }
    val stage = remember { GroupLayout.Stage() }
    val now = System.currentTimeMillis()
    val byId = s.tiles.associateBy { it.id }
    // All tile ids go into the order, and the result is filtered back to ids that still have a
    // tile.
    val ids = order.update(now, s.tiles.map { it.id }).filter { it in byId }
    // Runs once when the group stage first composes.
    LaunchedEffect(Unit) { CallLayout.load(context) }
    val density = LocalDensity.current
    // The swipe threshold is 64 dp converted to pixels.
    val swipe = with(density) { 64.dp.toPx() }
    Box(
        modifier
            .safeDrawingPadding()
            .pointerInput(Unit) { awaitPointerEventScope { detectGroupSwipe(swipe, context) } },
    ) {
        val tiles = ids.mapNotNull { byId[it] }
        when (shown) {
            GroupLayout.Mode.SPEAKER -> {
                // The stage picks who is shown from the speaking set and the pin; if that id has
                // no tile, the first tile is shown instead.
                val onStage = stage.update(now, ids, s.speaking, pinned)
                val big = tiles.firstOrNull { it.id == onStage } ?: tiles.firstOrNull()
                Column(Modifier.fillMaxSize()) {
                    big?.let { TileView(it, s, Modifier.weight(1f).fillMaxWidth()) }
                    Row(Modifier.fillMaxWidth().height(110.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // At most four other tiles go in the strip; `!==` compares by identity, so
                        // only the staged tile object itself is excluded.
                        tiles.filter { it !== big }.take(4).forEach { TileView(it, s, Modifier.weight(1f)) }
                    }
                }
            }
            else -> {
                // VIDEO_ONLY keeps only tiles with video, and falls back to every tile when none
                // has video, so the gallery is never empty while tiles exist.
                val list = if (shown == GroupLayout.Mode.VIDEO_ONLY) tiles.filter { it.video != null }.ifEmpty { tiles } else tiles
                // Remembered inside this branch, so switching to SPEAKER and back resets the
                // gallery to its first page.
                var pageIndex by remember { mutableStateOf(0) }
                val page = GroupLayout.page(list, pageIndex)
                Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Tiles are laid out two per row; a lone tile gets a spacer so it keeps half
                    // the width.
                    page.chunked(2).forEach { row ->
                        Row(Modifier.weight(1f).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            row.forEach { TileView(it, s, Modifier.weight(1f).fillMaxSize()) }
                            if (row.size == 1) Spacer(Modifier.weight(1f))
                        }
                    }
                    if (GroupLayout.pages(list.size) > 1) {
                        // Wraps past the last page. Example: with 3 pages, a tap on index 2 gives
                        // (2 + 1) % 3 = 0.
                        TextButton({ pageIndex = (pageIndex + 1) % GroupLayout.pages(list.size) }, Modifier.align(Alignment.CenterHorizontally)) {
                            // The label clamps the index in case the list shrank. Example: index 3
                            // with 2 pages shows "2 / 2".
                            Text("${pageIndex.coerceAtMost(GroupLayout.pages(list.size) - 1) + 1} / ${GroupLayout.pages(list.size)}", color = CALL_INK)
                        }
                    }
                }
            }
        }
    }
}

/** One person of a group call: their video, or their avatar and name. */
@Composable
private fun TileView(tile: GroupTile, s: CallState, modifier: Modifier) {
    // Our own tile is marked with `GroupTile.ME` and gets its name from resources.
    val me = tile.id == GroupTile.ME
    // A room identity may carry the device after a dot; the name is the account's.
    val name = if (me) stringResource(R.string.calls_you) else SignalMessaging.displayNameOf(tile.id.substringBefore('.'))
    // Our own tile is looked up in the speaking set under "@me", not under its tile id.
    val speaking = (if (me) "@me" else tile.id) in s.speaking
    Box(
        modifier
            .clip(RoundedCornerShape(16.dp))
            .background(if (speaking) Color(0x332FBF71) else Color(0x1FFFFFFF))
            .clickable(enabled = !me) {
                CallLayout.pinned.value = if (CallLayout.pinned.value == tile.id) null else tile.id
            },
        contentAlignment = Alignment.Center,
    ) {
        val video = tile.video
        if (video != null) {
            // Only our own tile is mirrored, and only while the front camera is in use.
            CallVideo(video, mirror = me && s.frontCamera, modifier = Modifier.fillMaxSize())
        } else {
            PersonAvatar(name, tile.id, null, 64)
        }
        // While a person is reconnecting, the status text replaces their name.
        Text(
            if (tile.reconnecting) stringResource(R.string.call_status_reconnecting) else name,
            color = CALL_INK,
            fontSize = AppType.labelMedium,
            maxLines = 1,
            modifier = Modifier.align(Alignment.BottomStart).padding(8.dp),
        )
    }
}

/** Draws a LiveKit video track. */
@Composable
internal fun CallVideo(track: VideoTrack, mirror: Boolean, modifier: Modifier) {
    // Without a room nothing is drawn, and no renderer is made.
    val room = SignalCalls.room() ?: return
    // A one-slot holder, reset for each track, carries the renderer made in the factory to the
    // dispose step.
    val renderers = remember(track) { arrayOfNulls<SurfaceViewRenderer>(1) }
    // Keying on the track forces a new view and factory call when the track changes, instead of
    // reusing a renderer bound to the old track.
    key(track) {
    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            SurfaceViewRenderer(ctx).also { renderer ->
                room.initVideoRenderer(renderer)
                // The factory sets the mirror at creation, and the `update` block applies later
                // changes to it.
                renderer.setMirror(mirror)
                renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
                track.addRenderer(renderer)
                renderers[0] = renderer
            }
        },
        update = { it.setMirror(mirror) },
    )
    }
    // The renderer holder and track are handed to `SignalCallVideoDisposable` as the effect's
    // disposal, keyed on the same track.
    DisposableEffect(track) { SignalCallVideoDisposable(renderers, track) }
}

/** Draws a plain WebRTC track of a direct (mesh) call. */
@Composable
internal fun DirectVideo(track: livekit.org.webrtc.VideoTrack, mirror: Boolean, modifier: Modifier) {
    // Without a direct session, or without its EGL context, nothing is drawn.
    val egl = SignalCalls.direct?.eglContext ?: return
    val renderers = remember(track) { arrayOfNulls<livekit.org.webrtc.SurfaceViewRenderer>(1) }
    key(track) {
    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            livekit.org.webrtc.SurfaceViewRenderer(ctx).also { renderer ->
                renderer.init(egl, null)
                renderer.setMirror(mirror)
                renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
                track.addSink(renderer)
                renderers[0] = renderer
            }
        },
        update = { it.setMirror(mirror) },
    )
    }
    DisposableEffect(track) {
        onDispose {
            // If the factory never ran, there is no renderer to detach or release.
            val renderer = renderers[0] ?: return@onDispose
            // Each step is wrapped in `runCatching`, so a failure detaching the sink still lets
            // the renderer be released and the slot cleared.
            runCatching { track.removeSink(renderer) }
            runCatching { renderer.release() }
            renderers[0] = null
        }
    }
}

/** The connection's diagnostics line, for when the call misbehaves. */
@Composable
private fun CallDetailsDialog(s: CallState, onClose: () -> Unit) {
    // Reads the diagnostics line every two seconds while the dialog is open; the loop is cancelled
    // when the dialog leaves composition.
    var line by remember { mutableStateOf(SignalCalls.diagnosticsLine) }
    LaunchedEffect(Unit) {
        while (true) {
            line = SignalCalls.diagnosticsLine
            delay(2_000L)
        }
    }
    AppAlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClose) { Text(stringResource(R.string.action_close)) } },
        title = { Text(stringResource(R.string.calls_details_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Until a diagnostics line exists, the connecting text is shown in its place.
                Text(line ?: stringResource(R.string.call_phase_connecting))
                s.qualityNumbers?.let { Text(it.toString(), fontSize = AppType.bodySmall) }
                // The region is passed through `CallDiagnostics.safeWord` before it is shown.
                s.region?.let { Text(CallDiagnostics.safeWord(it), fontSize = AppType.bodySmall) }
            }
        },
    )
}

/** Every place the call's sound can go. */
@Composable
private fun AudioRoutesDialog(onClose: () -> Unit) {
    // The current route is read once per composition and used to mark the selected entry.
    val current = SignalCalls.audioRoute()
    AppAlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClose) { Text(stringResource(R.string.action_close)) } },
        title = { Text(stringResource(R.string.call_audio_title)) },
        text = {
            Column {
                val selected = stringResource(R.string.call_route_selected)
                // A device's own name wins over the label for its kind; the `when` covers all four
                // kinds.
                SignalCalls.audioRoutes().forEach { option ->
                    val label = option.name ?: stringResource(
                        when (option.kind) {
                            AudioRouteKind.EARPIECE -> R.string.call_route_earpiece
                            AudioRouteKind.SPEAKER -> R.string.call_speaker
                            AudioRouteKind.WIRED -> R.string.call_route_headset
                            AudioRouteKind.BLUETOOTH -> R.string.call_route_bluetooth
                        },
                    )
                    // Selecting a route also closes the dialog.
                    TextButton({
                        SignalCalls.selectAudioRoute(option)
                        onClose()
                    }) {
                        // The selected entry is found by comparing route keys, not by comparing
                        // the route objects.
                        Text(label + if (current?.key == option.key) " · $selected" else "")
                    }
                }
            }
        },
    )
}
