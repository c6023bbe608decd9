/*
 * Drives the hold-to-record voice button. A press checks enablement and microphone permission,
 * starts the recorder and enters HOLDING; each later move becomes dp distances toward cancel and
 * upward, which VoiceRecordGesture maps to cancel, lock or nothing. Lifting the finger while still
 * HOLDING makes VoiceRecordGesture.release choose send or lock from the hold time and whether the
 * finger moved. All shared state lives in Compose state objects passed in, and the send and
 * discard helpers reset all of it together, so phase ends as null.
 */
package com.renvotro.midnightmessenger.signal

import android.Manifest
import android.content.Context
import android.view.View
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.renvotro.midnightmessenger.ui.AppHaptic
import com.renvotro.midnightmessenger.ui.PermissionAsk
import android.widget.Toast
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.AppHaptics

/**
 * Keeps no state of its own beyond the per-gesture moved flag; phase, slide, levels and clip are
 * Compose state it reads and writes, so a change made elsewhere is seen mid-gesture.
 */
internal class VoiceButtonGestureHandler(
    private val isEnabled: State<Boolean>,
    private val hasMic: () -> Boolean,
    private val permission: PermissionAsk,
    private val isRtl: State<Boolean>,
    private val phase: MutableState<VoiceRecordGesture.Phase?>,
    private val levels: SnapshotStateList<Float>,
    private val context: Context,
    private val recorder: SignalVoiceRecorder,
    private val elapsed: MutableLongState,
    private val undoClip: MutableState<PreparedMedia?>,
    private val view: View,
    private val sendClip: State<(PreparedMedia) -> Unit>,
    private val clip: MutableState<PreparedMedia?>,
    private val player: SignalVoicePlayer,
    private val playing: MutableState<Boolean>,
    private val previewPos: MutableLongState,
    private val slide: MutableState<Offset>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            val down = awaitFirstDown()
            // This press is left unconsumed when the button is disabled or a take is already under
            // way, such as a locked recording.
            if (!isEnabled.value || phase.value != null) return@awaitEachGesture
            down.consume()
            // Without the microphone permission, the permission is requested and nothing is
            // recorded; the user has to press again.
            if (!hasMic()) {
                permission.launch(Manifest.permission.RECORD_AUDIO)
                return@awaitEachGesture
            }
            // beginVoiceRecording has already shown a toast on failure, and phase stays null, so
            // the button stays idle.
            if (
                !beginVoiceRecording(levels, context, recorder, elapsed, undoClip, view)
            ) {
                return@awaitEachGesture
            }
            phase.value = VoiceRecordGesture.Phase.HOLDING
            // Set once any move passes the VoiceRecordGesture.moved threshold, and never cleared,
            // so release sees whether the press was more than a tap-and-hold.
            var moved = false
            while (true) {
                val event = awaitPointerEvent()
                // Only the pointer that pressed is followed; if it is absent from an event, the
                // gesture loop ends here.
                val change = event.changes.firstOrNull { it.id == down.id }
                    ?: return@awaitEachGesture
                // After a cancel or lock, the rest of the press is swallowed until the finger
                // lifts, so it cannot trigger anything else.
                if (phase.value != VoiceRecordGesture.Phase.HOLDING) {
                    change.consume()
                    if (!change.pressed) return@awaitEachGesture
                    continue
                }
                // A release while still HOLDING passes the hold duration in milliseconds to
                // VoiceRecordGesture.release.
                if (!change.pressed) {
                    change.consume()
                    when (
                        VoiceRecordGesture.release(
                            change.uptimeMillis - down.uptimeMillis,
                            moved,
                        )
                    ) {
                        VoiceRecordGesture.Release.SEND -> sendVoiceNow(
                            sendClip, clip, recorder, context, levels,
                            player, phase, elapsed, playing, previewPos,
                            slide, view,
                        )
                        // Locking keeps the recorder running after the finger lifts and recentres
                        // the slide indicator.
                        VoiceRecordGesture.Release.LOCK -> {
                            phase.value = VoiceRecordGesture.Phase.LOCKED
                            slide.value = Offset.Zero
                        }
                    }
                    return@awaitEachGesture
                }
                // Pixel offsets are turned into dp, so the thresholds and clamps do not depend on
                // screen density.
                val dx = (change.position - down.position).x.toDp().value
                // In left-to-right layouts, cancel is a leftward drag: a finger 40dp left gives dx
                // = -40 and dxTowardCancel = 40. In RTL layouts, a rightward drag already has a
                // positive dx.
                val dxTowardCancel = if (isRtl.value) dx else -dx
                // Screen y grows downward, so it is negated: a finger 30dp above the press gives
                // dyUp = 30.
                val dyUp = -(change.position - down.position).y.toDp().value
                if (VoiceRecordGesture.moved(dxTowardCancel, dyUp)) moved = true
                // The indicator is clamped so that drags away from cancel or lock show 0:
                // dxTowardCancel 200 shows as 120 and -15 as 0.
                slide.value = Offset(
                    dxTowardCancel.coerceIn(0f, 120f),
                    dyUp.coerceIn(0f, 90f),
                )
                change.consume()
                // After CANCEL or LOCK, phase is no longer HOLDING, so the branch near the top of
                // the loop takes every remaining event.
                when (VoiceRecordGesture.drag(dxTowardCancel, dyUp)) {
                    VoiceRecordGesture.Drag.CANCEL -> {
                        discardVoice(
                            recorder, levels, player, phase, elapsed,
                            clip, playing, previewPos, slide,
                        )
                        view.hapticFeedback(AppHaptic.SELECT)
                    }
                    VoiceRecordGesture.Drag.LOCK -> {
                        phase.value = VoiceRecordGesture.Phase.LOCKED
                        slide.value = Offset.Zero
                    }
                    VoiceRecordGesture.Drag.NONE -> Unit
                }
            }
        }
    }
}

/** This view's haptic for [kind], as the app's haptics setting allows. */
private fun View.hapticFeedback(kind: AppHaptic) = AppHaptics.perform(this, kind)

/**
 * Starts a take: any clip waiting for undo is dropped and the meter restarts. False when the
 * recorder could not start, which says so.
 */
private fun beginVoiceRecording(
    levels: SnapshotStateList<Float>,
    context: Context,
    recorder: SignalVoiceRecorder,
    elapsed: MutableLongState,
    undoClip: MutableState<PreparedMedia?>,
    view: View,
): Boolean {
    // A new take replaces any clip waiting for undo, even when the recorder then fails to start.
    undoClip.value = null
    levels.clear()
    if (runCatching { recorder.start() }.isFailure) {
        Toast.makeText(context, context.getString(R.string.voice_send_failed), Toast.LENGTH_LONG).show()
        return false
    }
    // The timer and haptic are reached only when start succeeded.
    elapsed.longValue = 0L
    view.hapticFeedback(AppHaptic.SELECT)
    return true
}

/**
 * Sends the take on release: the reviewed clip, or the recording stopped now. Everything resets
 * first, so the button is idle whether the send works or not.
 */
private fun sendVoiceNow(
    sendClip: State<(PreparedMedia) -> Unit>,
    clip: MutableState<PreparedMedia?>,
    recorder: SignalVoiceRecorder,
    context: Context,
    levels: SnapshotStateList<Float>,
    player: SignalVoicePlayer,
    phase: MutableState<VoiceRecordGesture.Phase?>,
    elapsed: MutableLongState,
    playing: MutableState<Boolean>,
    previewPos: MutableLongState,
    slide: MutableState<Offset>,
    view: View,
) {
    // Preview playback and indicators reset before the clip is read, so the button is idle before
    // any send or error.
    player.stop()
    playing.value = false
    previewPos.longValue = 0L
    slide.value = Offset.Zero
    // A held clip is sent as is; otherwise the recorder is stopped now, and a throwing stop
    // becomes null.
    val media = clip.value ?: runCatching { recorder.stop() }.getOrNull()
    clip.value = null
    levels.clear()
    elapsed.longValue = 0L
    phase.value = null
    // Every state is already reset here, so a failed send just shows the toast.
    if (media == null) {
        Toast.makeText(context, context.getString(R.string.voice_send_failed), Toast.LENGTH_LONG).show()
        return
    }
    // The callback is read from State at call time, so the latest one passed to the button is
    // used.
    sendClip.value(media)
    view.hapticFeedback(AppHaptic.SENT)
}

/** Throws the take away: the recording is cancelled and every meter and preview resets. */
private fun discardVoice(
    recorder: SignalVoiceRecorder,
    levels: SnapshotStateList<Float>,
    player: SignalVoicePlayer,
    phase: MutableState<VoiceRecordGesture.Phase?>,
    elapsed: MutableLongState,
    clip: MutableState<PreparedMedia?>,
    playing: MutableState<Boolean>,
    previewPos: MutableLongState,
    slide: MutableState<Offset>,
) {
    player.stop()
    playing.value = false
    previewPos.longValue = 0L
    slide.value = Offset.Zero
    // The recorder is cancelled only when no clip is held; a held clip is just dropped, and cancel
    // errors are ignored.
    if (clip.value == null) runCatching { recorder.cancel() }
    clip.value = null
    levels.clear()
    elapsed.longValue = 0L
    phase.value = null
}
