/*
 * A microphone button that records voice clips, either by press and hold or as a locked take
 * started by an accessibility click, a permission grant or a change of startSignal, and passes the
 * finished clip to onClip or onLater. All state is remembered Compose state: phaseState picks
 * which button is drawn and which popups appear, while a sampling loop keyed on the phase fills
 * levels and elapsedMs from the recorder. A take moves from HOLDING or LOCKED to PREVIEW through
 * stopToPreview, then back to null by sending, saving for later or discarding. A discarded preview
 * clip is parked in undoClip for five seconds and can be restored. Code in long-lived pointer and
 * effect scopes reads rememberUpdatedState holders, so it sees current values.
 */
package com.renvotro.midnightmessenger.signal

import android.Manifest
import android.content.pm.PackageManager
import android.view.HapticFeedbackConstants
import android.widget.Toast
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.core.content.ContextCompat
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.CherAmi
import com.renvotro.midnightmessenger.ui.PermissionKind
import com.renvotro.midnightmessenger.ui.appSecurePolicy
import com.renvotro.midnightmessenger.ui.rememberPermissionAsk
import com.renvotro.midnightmessenger.ui.rememberReducedMotion
import kotlinx.coroutines.delay
import kotlin.math.roundToInt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import com.renvotro.midnightmessenger.ui.AppHaptic
import java.io.File
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import com.renvotro.midnightmessenger.ui.AppType
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.Canvas
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import java.util.Locale

/**
 * When onLater is null the bar gets null for its later action. startSignal is compared against its
 * first value, so only a later change starts a recording.
 */
@Composable
fun VoiceButton(
    enabled: Boolean,
    onLater: ((PreparedMedia) -> Unit)? = null,
    startSignal: Int = 0,
    onClip: (PreparedMedia) -> Unit,
) {
    val context = LocalContext.current
    val view = LocalView.current
    val isRtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    val reducedMotion = rememberReducedMotion()
    // Recorder and player are created once for the composable's lifetime, not again when context
    // changes, and are freed by the DisposableEffect below.
    val recorder = remember { SignalVoiceRecorder(context) }
    val player = remember { SignalVoicePlayer(context) }
    // The speed is read once from storage; onSpeed below changes only this in-memory value.
    val playbackSpeed = remember { mutableFloatStateOf(VoicePlayback.storedSpeed(context)) }
    var previewPosition by remember { mutableLongStateOf(0L) }
    var undoClip by remember { mutableStateOf<PreparedMedia?>(null) }
    var undoLevels by remember { mutableStateOf(emptyList<Float>()) }
    var undoElapsedMs by remember { mutableLongStateOf(0L) }
    // Bumped on every discard, so the five-second timer effect restarts even when undoClip was
    // already set.
    var undoToken by remember { mutableLongStateOf(0L) }
    val currentOnClip = rememberUpdatedState(onClip)
    val currentOnLater = rememberUpdatedState(onLater)
    val currentEnabled = rememberUpdatedState(enabled)
    // Read inside the pointer scope, which is not restarted when the layout direction changes.
    val currentRtl = rememberUpdatedState(isRtl)
    // null means idle, with neither recording nor preview; HOLDING means the finger is still down
    // on the button.
    var phaseState by remember { mutableStateOf<VoiceRecordGesture.Phase?>(null) }
    var elapsedMs by remember { mutableLongStateOf(0L) }
    val levels = remember { mutableStateListOf<Float>() }
    var clip by remember { mutableStateOf<PreparedMedia?>(null) }
    var playing by remember { mutableStateOf(false) }
    // Written only by the hold gesture and reset to zero on every exit path, so a later take
    // starts unshifted.
    var slide by remember { mutableStateOf(Offset.Zero) }
    // The button's window-space edges and the root width come from onGloballyPositioned and set
    // the width of the popup bars.
    var buttonLeft by remember { mutableIntStateOf(0) }
    var buttonRight by remember { mutableIntStateOf(0) }
    var rootWidth by remember { mutableIntStateOf(0) }
    // A lambda rather than a value, so each call checks the permission again, for instance after
    // the user grants it.
    val hasMicPermission = remember(context) {
        {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.RECORD_AUDIO,
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    fun toast(text: String) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show()
    }

    // Starts the recorder and enters the given phase; false when the recorder could not start.
    fun startRecording(phase: VoiceRecordGesture.Phase): Boolean {
        // Starting a new take drops any pending undo, so a discarded clip can't be restored once
        // another recording begins.
        undoClip = null
        levels.clear()
        // Any exception from start counts as failure; the phase is left unchanged, so the UI stays
        // idle.
        val started = runCatching { recorder.start() }.isSuccess
        if (!started) {
            toast(context.getString(R.string.voice_send_failed))
            return false
        }
        elapsedMs = 0L
        player.stop()
        playing = false
        previewPosition = 0L
        clip = null
        phaseState = phase
        view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        return true
    }

    val permissionKind = PermissionKind.CAMERA_MIC
    // Only a grant acts, and it starts the take as LOCKED, so recording continues without a held
    // press.
    val onPermission: (Boolean) -> Unit = remember(recorder, view, context) {
        { granted ->
            if (granted) startRecording(VoiceRecordGesture.Phase.LOCKED)
        }
    }

    val ask = rememberPermissionAsk(permissionKind, onPermission)

    // Shared entry for the accessibility click and for startSignal. currentEnabled is read at call
    // time, so the remembered lambda sees the latest enabled value.
    val startLocked: () -> Unit = remember(currentEnabled, hasMicPermission, recorder, view, context, ask) {
        {
            if (currentEnabled.value) {
                if (hasMicPermission()) {
                    startRecording(VoiceRecordGesture.Phase.LOCKED)
                } else {
                    ask.launch(Manifest.permission.RECORD_AUDIO)
                }
            }
        }
    }

    // Leaving cancels a take in progress (nothing is sent) and stops any preview playback.
    DisposableEffect(Unit) { VoiceButtonDisposeResult(recorder, player) }

    LaunchedEffect(playing) {
        // Polls the playback position every 100 ms; the loop ends when the effect restarts with
        // playing false.
        while (playing) {
            previewPosition = player.positionMs
            delay(100)
        }
    }

    // A discarded clip can be brought back for five seconds.
    LaunchedEffect(undoToken) {
        // The delay restarts with each new undoToken. If undoDiscard or a new recording clears
        // undoClip first, the later null assignment changes nothing.
        if (undoClip != null) {
            delay(5_000)
            undoClip = null
        }
    }

    // Finishes the take and keeps it as a clip to review before sending.
    fun stopToPreview() {
        // Preview playback and the slide are reset before the new clip replaces any old one.
        player.stop()
        playing = false
        previewPosition = 0L
        slide = Offset.Zero
        val media = runCatching { recorder.stop() }.getOrNull()
        // A throw or a null result from stop both send the button back to idle with a toast and no
        // clip.
        if (media == null) {
            levels.clear()
            elapsedMs = 0L
            phaseState = null
            toast(context.getString(R.string.voice_send_failed))
            return
        }
        clip = media
        phaseState = VoiceRecordGesture.Phase.STOPPED
    }

    // Samples the recorder while recording and stops at the recorder's limit or after five minutes.
    LaunchedEffect(phaseState) {
        while (phaseState == VoiceRecordGesture.Phase.HOLDING ||
            phaseState == VoiceRecordGesture.Phase.LOCKED
        ) {
            // Each tick of about 80 ms plus the sampling time appends one level.
            elapsedMs = recorder.elapsedMs()
            levels.add(recorder.level())
            // Oldest samples leave from the front, so the bar holds at most 48 levels, roughly the
            // last 3.8 s at 80 ms per tick.
            while (levels.size > 48) {
                levels.removeAt(0)
            }
            // 300_000 ms is five minutes. The take goes to preview rather than being dropped, and
            // break skips the last delay.
            if (recorder.limitReached || elapsedMs >= 300_000L) {
                stopToPreview()
                toast(context.getString(R.string.voice_too_long, voiceDuration(300_000L)))
                break
            }
            delay(80)
        }
    }

    // A change of startSignal starts a locked recording; the initial value is only a seed.
    val seenSignal = remember { mutableIntStateOf(startSignal) }
    // Example: seeded with 0, the parent passes 1 and a locked take starts; recomposing with 1
    // again does nothing.
    LaunchedEffect(startSignal) {
        if (startSignal != seenSignal.intValue) {
            seenSignal.intValue = startSignal
            startLocked()
        }
    }

    fun sendNow() {
        player.stop()
        playing = false
        previewPosition = 0L
        slide = Offset.Zero
        // In preview the reviewed clip is sent; while still LOCKED the recorder is stopped to get
        // the media directly.
        val media = clip ?: runCatching { recorder.stop() }.getOrNull()
        clip = null
        levels.clear()
        elapsedMs = 0L
        // State is cleared before the callback, so the button is idle whether the send succeeds or
        // fails.
        phaseState = null
        if (media == null) {
            toast(context.getString(R.string.voice_send_failed))
            return
        }
        // Read through the holder, so the onClip from the latest recomposition is the one called.
        currentOnClip.value(media)
        view.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
    }

    // Brings the discarded clip back into preview.
    fun undoDiscard() {
        // Does nothing once the five-second window has cleared undoClip.
        val restored = undoClip ?: return
        levels.clear()
        // Restores the waveform snapshot taken at discard, because levels was cleared then.
        levels.addAll(undoLevels)
        clip = restored
        elapsedMs = undoElapsedMs
        previewPosition = 0L
        undoClip = null
        phaseState = VoiceRecordGesture.Phase.STOPPED
    }

    val timerDescription = stringResource(R.string.voice_record)
    // Formatted from elapsedMs on each recomposition, so the spoken send label follows the timer.
    val sendDescription = stringResource(
        R.string.chat_voice_send_description,
        voiceDuration(elapsedMs),
    )

    // Hold to record; the slide is kept in dp, x toward the cancel side and y upward.
    val gesture = remember {
        // Keyed on Unit, so the scope never restarts; it reads enabled, direction and phase
        // through state holders.
        Modifier.pointerInput(Unit) {
            awaitEachGesture {
                awaitFirstDown()
                // return ends only this gesture; awaitEachGesture then waits for the next press.
                if (!currentEnabled.value) return@awaitEachGesture
                if (!hasMicPermission()) {
                    ask.launch(Manifest.permission.RECORD_AUDIO)
                    return@awaitEachGesture
                }
                if (!startRecording(VoiceRecordGesture.Phase.HOLDING)) return@awaitEachGesture
                var drag = Offset.Zero
                while (true) {
                    // Only the first pointer is followed; the loop ends when there are no changes
                    // or that pointer lifts.
                    val change = awaitPointerEvent().changes.firstOrNull() ?: break
                    if (!change.pressed) break
                    drag += change.positionChange()
                    change.consume()
                    // Example in LTR: dragging 30 px left gives drag.x = -30, so towardCancel = 30
                    // px, stored in dp. In RTL a rightward drag counts.
                    val towardCancel = if (currentRtl.value) drag.x else -drag.x
                    slide = Offset(towardCancel.toDp().value, (-drag.y).toDp().value)
                    if (VoiceRecordGesture.drag(slide.x, slide.y) == VoiceRecordGesture.Drag.LOCK) {
                        slide = Offset.Zero
                        phaseState = VoiceRecordGesture.Phase.LOCKED
                        break
                    }
                    if (VoiceRecordGesture.drag(slide.x, slide.y) == VoiceRecordGesture.Drag.CANCEL) {
                        runCatching { recorder.cancel() }
                        levels.clear()
                        elapsedMs = 0L
                        phaseState = null
                        break
                    }
                }
                slide = Offset.Zero
                // Only a take still in HOLDING becomes a preview on release. If the phase changed
                // while held, for instance a discard set it to null, the release leaves it alone.
                if (phaseState == VoiceRecordGesture.Phase.HOLDING) stopToPreview()
            }
        }
    }

    val colors = CherAmi.colors
    // pressed drives the grow animation, the filled background and the lock hint popup.
    val pressed = phaseState == VoiceRecordGesture.Phase.HOLDING
    // tween(0) makes the 1.3x grow instant under reduced motion.
    val iconScale by animateFloatAsState(
        targetValue = if (pressed) 1.3f else 1f,
        animationSpec = if (reducedMotion) tween(0) else tween(160),
        label = "voice-grow",
    )
    Box(
        modifier = Modifier
            .size(48.dp)
            .onGloballyPositioned { coords ->
                val bounds = coords.boundsInWindow()
                // Rounded to whole pixels to match rootWidth in the bar width arithmetic.
                buttonLeft = bounds.left.roundToInt()
                buttonRight = bounds.right.roundToInt()
                rootWidth = coords.findRootCoordinates().size.width
            },
        contentAlignment = Alignment.Center,
    ) {
        // LOCKED and PREVIEW show the send button. During HOLDING the mic Box and its gesture
        // modifier stay composed, so the held pointer keeps being tracked.
        if (phaseState != null && !pressed) {
            // Once a recording or preview is active and the thumb is off the button,
            // the button sends the clip.
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(colors.primary)
                    .clickable(enabled = enabled) { sendNow() }
                    .semantics {
                        contentDescription = sendDescription
                        role = Role.Button
                    },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.Send,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = colors.onPrimary,
                )
            }
        } else {
            // The button trails the thumb at 60% of the slide; it stays put under Reduce Motion.
            val dragOffset = if (reducedMotion) {
                IntOffset.Zero
            } else {
                val density = LocalDensity.current
                with(density) {
                    IntOffset(
                        ((if (isRtl) slide.x else -slide.x) * 0.6f).dp.roundToPx(),
                        (-slide.y * 0.6f).dp.roundToPx(),
                    )
                }
            }
            Box(
                modifier = gesture
                    .offset { dragOffset }
                    .size(48.dp)
                    .scale(iconScale)
                    .clip(CircleShape)
                    .background(if (pressed) colors.primary else Color.Transparent)
                    .semantics {
                        contentDescription = timerDescription
                        role = Role.Button
                        // An accessibility click skips the hold gesture and starts a locked take;
                        // true reports the action as handled.
                        onClick(timerDescription) {
                            startLocked()
                            true
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Default.Mic,
                    // The button itself carries the semantics; the icon stays silent.
                    contentDescription = null,
                    tint = when {
                        pressed -> colors.onPrimary
                        enabled -> colors.primary
                        else -> colors.muted
                    },
                )
            }
        }

        val phase = phaseState
        val pendingUndo = undoClip
        // The undo bar shows only when idle with a discard pending, and it never overlaps the
        // recording bar.
        if (phase == null && pendingUndo != null) {
            val density = LocalDensity.current
            val margin = with(density) { 8.dp.roundToPx() }
            // Room between the button and the screen edge on the side the bar opens to.
            val barWidth = (if (isRtl) rootWidth - buttonRight else buttonLeft) - margin * 2
            // With no room beside the button, no bar is shown.
            if (barWidth > 0) {
                Popup(
                    popupPositionProvider = remember(isRtl, margin) { VoiceBarPosition(isRtl, margin) },
                    properties = PopupProperties(
                        focusable = false,
                        dismissOnClickOutside = false,
                        securePolicy = appSecurePolicy(),
                    ),
                ) {
                    // Remembered so the bar gets the same lambda instance across recompositions.
                    val onUndo: () -> Unit = remember { { undoDiscard() } }
                    VoiceUndoBar(with(density) { barWidth.toDp() }, onUndo)
                }
            }
        }
        if (phase != null) {
            val density = LocalDensity.current
            val margin = with(density) { 8.dp.roundToPx() }
            val barWidth = (if (isRtl) rootWidth - buttonRight else buttonLeft) - margin * 2
            if (barWidth > 0) {
                Popup(
                    popupPositionProvider = remember(isRtl, margin) { VoiceBarPosition(isRtl, margin) },
                    properties = PopupProperties(
                        focusable = false,
                        dismissOnClickOutside = false,
                        securePolicy = appSecurePolicy(),
                    ),
                ) {
                    // On discard, a take with no clip yet is cancelled at the recorder. A preview
                    // clip is parked as undoClip with a copy of its levels, and undoToken++
                    // restarts the five-second window.
                    VoiceBar(
                        width = with(density) { barWidth.toDp() },
                        phase = phase,
                        levels = levels,
                        elapsedMs = elapsedMs,
                        slideX = slide.x,
                        playing = playing,
                        previewPosition = previewPosition,
                        previewSpeed = playbackSpeed.floatValue,
                        reduced = reducedMotion,
                        onStop = { stopToPreview() },
                        onSeek = { ms -> player.seekTo(ms); previewPosition = ms },
                        onRerecord = {
                            player.stop()
                            playing = false
                            previewPosition = 0L
                            clip = null
                            startRecording(VoiceRecordGesture.Phase.LOCKED)
                        },
                        onDelete = {
                            player.stop()
                            playing = false
                            previewPosition = 0L
                            slide = Offset.Zero
                            val discarded = clip
                            if (discarded == null) runCatching { recorder.cancel() }
                            undoClip = discarded
                            undoLevels = levels.toList()
                            undoElapsedMs = elapsedMs
                            undoToken++
                            clip = null
                            levels.clear()
                            elapsedMs = 0L
                            phaseState = null
                            view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                        },
                        onPlay = {
                            val media = clip
                            if (playing) {
                                // Only stops playback; previewPosition is left where the polling
                                // loop last set it.
                                player.stop()
                                playing = false
                            } else if (media != null) {
                                // Playback uses the speed at the moment of play; later onSpeed
                                // calls only change the stored value.
                                player.speed = playbackSpeed.floatValue
                                player.play(media.bytes) { playing = false; previewPosition = 0L }
                                playing = true
                            }
                        },
                        onSpeed = {
                            playbackSpeed.floatValue = VoicePlayback.next(playbackSpeed.floatValue)
                            player.speed = playbackSpeed.floatValue
                        },
                        onLater = if (onLater == null) {
                            // With no onLater from the parent, the bar gets null for this action.
                            null
                        } else {
                            {
                                player.stop()
                                playing = false
                                previewPosition = 0L
                                slide = Offset.Zero
                                // Same teardown as sendNow: a LOCKED take is stopped here, and all
                                // state is cleared whether or not media is produced.
                                val media = clip ?: runCatching { recorder.stop() }.getOrNull()
                                clip = null
                                levels.clear()
                                elapsedMs = 0L
                                phaseState = null
                                if (media == null) {
                                    toast(context.getString(R.string.voice_send_failed))
                                } else {
                                    // Read at invoke time; the safe call covers a parent that has
                                    // since passed null.
                                    currentOnLater.value?.invoke(media)
                                }
                            }
                        },
                    )
                }
            }
            // The lock hint shows only while held and is lifted by the upward slide in dp.
            if (pressed) {
                Popup(
                    popupPositionProvider = remember(margin) { LockHintPosition(margin) },
                    properties = PopupProperties(
                        focusable = false,
                        dismissOnClickOutside = false,
                        securePolicy = appSecurePolicy(),
                    ),
                ) {
                    LockHint(VoiceRecordGesture.lockProgress(slide.y), reducedMotion)
                }
            }
        }
    }
}


/**
 * Pill above the voice button that hints at swiping up to lock the recording; it rises with the
 * lock progress unless motion is reduced.
 */
@Composable
private fun LockHint(progress: Float, reduced: Boolean) {
    val colors = CherAmi.colors
    val glyph = 20.dp

    // The lift is 24 dp per unit of progress, so progress 0.5 raises the pill 12 dp and progress 1
    // raises it 24 dp. With reduced motion it stays at 0.
    val lift = if (reduced) 0f else 24f * progress

    val pillShape = RoundedCornerShape(24.dp)
    Column(
        Modifier.offset(y = (-lift).dp).width(48.dp).clip(pillShape).background(colors.surface).padding(vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Icon(  // lit in the app accent once the lock has actually been won
            Icons.Default.Lock, null, Modifier.size(glyph),
            tint = if (progress >= 1f) colors.primary else colors.muted,
        )
        // The arrow stays muted at every progress; only the lock glyph changes tint.
        Icon(Icons.Default.KeyboardArrowUp, null, Modifier.size(glyph), tint = colors.muted)
        Text(
            text = stringResource(R.string.voice_lock),
            style = MaterialTheme.typography.labelSmall,
            color = colors.muted,
            maxLines = 1,
        )
    }
}

/*
 * Draws the voice-note bar as one of two layouts chosen by the gesture phase. Once recording is
 * STOPPED it shows play/pause, a scrub bar, a duration, a speed chip, and a row with discard,
 * re-record and an optional later button. In every other phase it shows a single recording row
 * with a dot, a time label, a live waveform and phase-specific controls. All state comes in
 * through parameters and every action goes back out through callbacks, so the caller owns
 * playback, seeking and the recording itself.
 */

/** Voice note bar: playback controls once the recording is stopped, otherwise the live
 *  recording row with dot, time, waveform and the controls for the current phase. */
@Composable
private fun VoiceBar(
    phase: VoiceRecordGesture.Phase,
    elapsedMs: Long,
    levels: List<Float>,
    playing: Boolean,
    slideX: Float,
    reduced: Boolean,
    width: Dp,
    previewPosition: Long,
    previewSpeed: Float,
    onDelete: () -> Unit,
    onStop: () -> Unit,
    onPlay: () -> Unit,
    onSeek: (Long) -> Unit,
    onSpeed: () -> Unit,
    onRerecord: () -> Unit,
    onLater: (() -> Unit)?,
) {
    // Colours are read once here and shared by both layouts, so both draw from the same theme.
    val colors = CherAmi.colors
    // The stopped layout ends in an early return. As a result, the recording row below is only
    // composed for the HOLDING and LOCKED phases.
    if (phase == VoiceRecordGesture.Phase.STOPPED) {
        // Two 48dp rows stacked inside 2dp vertical padding give this playback card a height of
        // about 100dp.
        Column(
            modifier = Modifier
                .width(width)
                .clip(RoundedCornerShape(24.dp))
                .background(colors.raised)
                .padding(horizontal = 8.dp, vertical = 2.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.height(48.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Wiedergabe/Position/Speed.
                IconButton(onPlay) {
                    // The icon and its spoken label both flip on playing, so screen readers always
                    // announce the action a tap will perform.
                    Icon(
                        imageVector = if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        contentDescription = stringResource(
                            if (playing) R.string.voice_pause else R.string.voice_play,
                        ),
                        tint = colors.primary,
                    )
                }
                // totalMs is the elapsed recording time, so the scrub bar spans exactly the
                // recorded length. Weight 1f lets it take all row width left over after the
                // button, text and chip.
                VoiceScrubBars(
                    levels = levels,
                    positionMs = previewPosition,
                    durationMs = elapsedMs,
                    played = colors.primary,
                    rest = colors.muted.copy(alpha = 0.45f),
                    modifier = Modifier.weight(1f).height(36.dp),
                    onSeek = onSeek,
                )
                // The label switches to the playback position once playback has started or moved.
                // At 12_000 ms while paused it shows that position. At position 0 and not playing
                // it shows elapsedMs, the full length.
                Text(
                    text = voiceDuration(if (previewPosition > 0L || playing) previewPosition else elapsedMs),
                    color = colors.text,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelLarge,
                )
                // The chip only displays previewSpeed and reports taps through onSpeed; the caller
                // chooses the next speed.
                VoiceSpeedChip(previewSpeed, colors.surface, colors.text, onSpeed)
            }
            // Second row: destructive and redo actions are kept apart from the playback controls
            // above.
            Row(
                modifier = Modifier.height(48.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Verwerfen + Neu aufnehmen.
                IconButton(onDelete) {
                    Icon(
                        imageVector = Icons.Filled.Delete,
                        contentDescription = stringResource(R.string.voice_discard),
                        tint = colors.error,
                    )
                }
                // The button height is pinned to 48dp to match the IconButtons in the same row.
                TextButton(onRerecord, modifier = Modifier.height(48.dp)) {
                    // contentDescription is null because the text label next to the icon already
                    // names the action.
                    Icon(
                        imageVector = Icons.Filled.Mic,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = colors.primary,
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(stringResource(R.string.voice_rerecord), color = colors.primary, maxLines = 1)
                }
                // The weighted spacer pushes the optional later button to the far right edge.
                Spacer(Modifier.weight(1f))
                // When no later callback is given, the button is left out entirely rather than
                // disabled.
                if (onLater != null) {
                    IconButton(onLater) {
                        Icon(
                            imageVector = Icons.Filled.Schedule,
                            contentDescription = stringResource(R.string.chat_voice_later_description),
                            tint = colors.primary,
                        )
                    }
                }
            }
        }
        // Without this return the recording row would also be composed under the playback card.
        return
    }
    // remainingMs receives the elapsed time and 300_000 ms. Its nullable result decides whether
    // the label below shows a remaining-time text or the plain elapsed time.
    val remaining = VoiceRecordGesture.remainingMs(elapsedMs, 300_000L)
    // This is computed here because stringResource is composable and cannot be called inside the
    // non-composable semantics block. Screen readers therefore always hear the elapsed time, even
    // when the visible text shows the remaining time.
    val elapsedLabel = stringResource(R.string.voice_recording, voiceDuration(elapsedMs))
    Row(
        modifier = Modifier
            .width(width)
            .height(52.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(colors.raised)
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Trash — discards the in-progress note (hidden while held).
        if (phase != VoiceRecordGesture.Phase.HOLDING) {
            // This uses the same onDelete as the stopped layout, so one callback discards the note
            // in every phase.
            IconButton(onClick = onDelete) {
                Icon(
                    imageVector = Icons.Filled.Delete,
                    contentDescription = stringResource(R.string.voice_discard),
                    tint = colors.error,
                )
            }
        }
        RecordingDot(reduced)
        // A non-null remaining value switches both the wording and the colour to the error tint.
        Text(
            text = if (remaining != null) stringResource(R.string.voice_left, voiceDuration(remaining)) else voiceDuration(elapsedMs),
            modifier = Modifier.semantics { contentDescription = elapsedLabel },
            color = if (remaining != null) colors.error else colors.text,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            style = MaterialTheme.typography.labelLarge,
        )
        // The 52dp row minus 14dp of padding above and below leaves the waveform 24dp tall. Weight
        // 1f gives it the free width.
        Waveform(
            levels = levels,
            color = colors.primary,
            modifier = Modifier.weight(1f).fillMaxHeight().padding(vertical = 14.dp),
        )
        // STOPPED never reaches this point, but it is still listed so the when over the enum stays
        // exhaustive.
        when (phase) {
            // Slide hint; it follows the drag at half speed and fades with the cancel progress.
            VoiceRecordGesture.Phase.HOLDING -> Column(
                modifier = Modifier
                    .offset(x = (-slideX * 0.5f).dp)
                    .alpha(1f - VoiceRecordGesture.cancelProgress(slideX)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.End,
            ) {
                // The offset is negative half of slideX, so a slideX of 40 shifts the hint 20dp
                // left.
                Text("‹ " + stringResource(R.string.voice_slide_cancel), color = colors.muted, maxLines = 1, style = MaterialTheme.typography.labelLarge)
                Text(stringResource(R.string.voice_lift_send), color = colors.muted, fontSize = AppType.labelMedium, maxLines = 1)
            }
            // Locked: stop button ends the recording.
            VoiceRecordGesture.Phase.LOCKED -> {
                // Stop appears only in LOCKED, when the finger no longer controls the recording.
                IconButton(onClick = onStop) {
                    Icon(
                        imageVector = Icons.Filled.Stop,
                        contentDescription = stringResource(R.string.voice_stop),
                        tint = colors.error,
                    )
                }
            }
            // This branch is unreachable because of the early return above.
            VoiceRecordGesture.Phase.STOPPED -> Unit
        }
        // Hidden while held and when no callback was given.
        if (phase != VoiceRecordGesture.Phase.HOLDING && onLater != null) {
            // This button calls the same onLater as the one in the stopped layout.
            IconButton(onClick = onLater) {
                Icon(
                    imageVector = Icons.Filled.Schedule,
                    contentDescription = stringResource(R.string.chat_voice_later_description),
                    tint = colors.primary,
                )
            }
        }
        // Under spacedBy, this zero-width child adds one more 4dp gap before the end padding.
        Spacer(Modifier.width(0.dp))
    }
}

/*
 * Draws two private pieces of the voice-recording UI: a bar that reports a discarded voice clip
 * and offers undo, and a small red dot that pulses while recording. Both take their colours from
 * the shared CherAmi theme, and neither holds state beyond the dot's animation.
 */

/**
 * The caller sets the bar's width, and the bar's only action is to pass the undo tap to onUndo.
 */
@Composable
private fun VoiceUndoBar(
    width: Dp,
    onUndo: () -> Unit,
) {
    val c = CherAmi.colors
    Row(
        modifier = Modifier
            .width(width)
            .height(52.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(c.raised)
            .padding(start = 16.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With weight(1f) the message takes only the space the button leaves, so the button stays
        // visible. With maxLines = 2, long text wraps instead of crowding the button.
        Text(
            stringResource(R.string.voice_discarded),
            color = c.text,
            maxLines = 2,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.weight(1f),
        )
        // The 48dp button fits inside the 52dp bar, so the bar's height is set by the bar itself
        // and not by the button.
        TextButton(onClick = onUndo, modifier = Modifier.height(48.dp)) {
            Text(
                stringResource(R.string.voice_undo),
                color = c.primary,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
        }
    }
}

@Composable
private fun RecordingDot(reduced: Boolean) {
    val c = CherAmi.colors
    // With reduced motion the dot stays fully opaque and no transition is created.
    val alpha = if (reduced) {
        1f
    } else {
        // Alpha moves linearly from 0.35 to 1 over 650 ms and then back again because of
        // RepeatMode.Reverse, so one full pulse lasts 1300 ms.
        rememberInfiniteTransition(label = "voice-dot").let { t ->
            t.animateFloat(
                initialValue = 0.35f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(
                    animation = tween(650, easing = LinearEasing),
                    repeatMode = RepeatMode.Reverse,
                ),
                label = "voice-dot-a",
            )
        }.value
    }
    // Padding comes before size, so the dot takes 6 + 10 + 6 = 22dp of width. Because alpha comes
    // before the background, the red fill fades with it.
    Box(
        Modifier
            .padding(horizontal = 6.dp)
            .size(10.dp)
            .alpha(alpha)
            .clip(CircleShape)
            .background(c.error),
    )
}

/*
 * Renders a voice-recording level history as vertical bars centred on a Compose canvas, and
 * formats a length in milliseconds as minutes and seconds. Waveform fits as many fixed-width slots
 * as the width allows and keeps only the newest levels.
 */

/**
 * Draws the most recent [levels] as rounded bars, right-aligned so new samples appear at the end.
 */
@Composable
private fun Waveform(
    levels: List<Float>,
    color: Color,
    modifier: Modifier,
) {
    // Bars are laid out left to right; mirror their positions for right-to-left layouts.
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    Canvas(modifier) {
        val bar = 3.dp.toPx()
        val gap = 2.dp.toPx()
        val slot = bar + gap
        // At least one slot, so a very narrow canvas still draws the newest level; a 50px width
        // with 5px slots gives 10.
        val perSide = (size.width / slot).toInt().coerceAtLeast(1)
        val visible = levels.takeLast(perSide)
        // With 10 slots and 4 levels, 6 empty slots (30px at 5px each) push the bars to the end.
        val blankPx = (perSide - visible.size) * slot
        visible.forEachIndexed { index, level ->
            var x = blankPx + index * slot
            if (rtl) x = size.width - x - bar
            // Levels 0 to 1 map to 12% to 100% of the height, so 0.5 gives 56%. The height is
            // never less than the bar width, which keeps the rounded ends intact.
            val h = (size.height * (0.12f + level * 0.88f)).coerceAtLeast(bar)
            val y = (size.height - h) / 2f
            drawRoundRect(
                color = color,
                topLeft = Offset(x, y),
                size = Size(bar, h),
                cornerRadius = CornerRadius(bar / 2f),
            )
        }
    }
}

fun voiceDuration(ms: Long): String {
    // Integer division drops leftover milliseconds, so 125900 becomes 125 seconds and then "2:05".
    // Locale.ROOT keeps the digits ASCII.
    val seconds = ms / 1000
    return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60)
}
