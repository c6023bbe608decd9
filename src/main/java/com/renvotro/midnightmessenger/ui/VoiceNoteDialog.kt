/*
 * Drives a dialog that either records a new voice note or previews an existing audio draft, with a
 * VoiceNoteSession doing the audio work and publishing the phase, position and notices that pick
 * what is shown. The session lives as long as its conversation, subscription and draft payload
 * keys; a lifecycle observer keeps its foreground flag current, and the disposer closes it when
 * the dialog leaves. A new note checks the microphone permission first, and recording begins only
 * after the screen is resumed. Close, record-again and remove requests go through requestAction,
 * which asks MediaReviewPolicy whether to confirm first; a SAVED phase reports back through
 * onAdded.
 */
package com.renvotro.midnightmessenger.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.media.ExistingAudioDraft
import com.renvotro.midnightmessenger.media.MediaReviewPolicy
import com.renvotro.midnightmessenger.media.VoiceNoteRules
import com.renvotro.midnightmessenger.media.VoiceNoteSession
import com.renvotro.midnightmessenger.media.VoicePhase
import com.renvotro.midnightmessenger.media.VoiceReviewAction
import kotlinx.coroutines.flow.first

/**
 * A non-null existing switches the dialog to preview mode: nothing records on open, the confirm
 * button reads Done and just closes, and there is no Cancel button. A Remove button appears only
 * when onRemove is non-null.
 */
@Composable
fun VoiceNoteDialog(
    conversationId: String,
    subscriptionId: Int?,
    onClose: () -> Unit,
    onAdded: () -> Unit = {},
    existing: ExistingAudioDraft? = null,
    onRemove: (() -> Unit)? = null
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Changing any key builds a new session; the DisposableEffect and the session-keyed state
    // below restart with it, so the old session is closed and any queued recording or pending
    // confirmation is dropped.
    val session = remember(conversationId, subscriptionId, existing?.payloadId) {
        VoiceNoteSession(context, conversationId, subscriptionId, existing)
    }
    val state by session.state.collectAsStateWithLifecycle()
    // Not keyed on the session, so a permission message survives a session change.
    var micError by remember { mutableStateOf<String?>(null) }
    var micDenied by remember { mutableStateOf(false) }
    // Set by the permission callback, the first-open check and the Record button; cleared only
    // after record() has been called.
    var beginRecordingOnResume by remember(session) { mutableStateOf(false) }
    var pendingReviewAction by remember(session) { mutableStateOf<VoiceReviewAction?>(null) }
    // On denial the dialog shows the denial text and the settings button; on grant it queues a
    // recording instead of starting one at once.
    val requestMic = rememberPermissionAsk(PermissionKind.CAMERA_MIC) { granted ->
        micDenied = !granted
        micError = if (granted) null else context.getString(R.string.compose_voice_mic_denied)
        if (granted) beginRecordingOnResume = true
    }

    DisposableEffect(session, lifecycleOwner) {
        // Seeds the foreground flag from the current state before any lifecycle event arrives.
        session.setForeground(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> session.setForeground(true)
                // Both pause and stop count as background; only ON_RESUME and the queued-recording
                // effect set it back to true.
                Lifecycle.Event.ON_PAUSE,
                Lifecycle.Event.ON_STOP -> session.setForeground(false)
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removes the observer, then closes the session (recorder, player and an unadded take).
        VoiceNoteDisposer(lifecycleOwner, observer, session)
    }

    // Runs once per session and only for new notes, so opening a draft preview never records or
    // asks for the microphone.
    LaunchedEffect(session) {
        if (existing == null) {
            val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
            if (granted) beginRecordingOnResume = true else requestMic.launch(Manifest.permission.RECORD_AUDIO)
        }
    }
    // Recording only starts once the screen is resumed again (e.g. after the permission prompt).
    LaunchedEffect(beginRecordingOnResume, session, lifecycleOwner) {
        if (beginRecordingOnResume) {
            // Suspends until RESUMED. If a key changes first, the effect is cancelled and record()
            // is never called.
            lifecycleOwner.lifecycle.currentStateFlow.first { it.isAtLeast(Lifecycle.State.RESUMED) }
            session.setForeground(true)
            session.record()
            // Resetting the flag restarts this effect with false, which does nothing, so one
            // request starts one recording.
            beginRecordingOnResume = false
        }
    }
    // Keyed on the phase, so onAdded runs once each time the phase becomes SAVED, not on every
    // recomposition.
    LaunchedEffect(state.phase) {
        if (state.phase == VoicePhase.SAVED) onAdded()
    }

    // While starting or saving, requestAction ignores every request and the Cancel, Remove and
    // confirmation buttons are disabled.
    val busy = state.phase in setOf(VoicePhase.STARTING, VoicePhase.SAVING)
    // If the policy needs no review, the action runs at once. Otherwise recording is stopped (or
    // playback paused in any other phase) before the confirmation dialog opens, so nothing keeps
    // recording or playing behind it.
    fun requestAction(action: VoiceReviewAction) {
        if (busy) return
        val needsReview = MediaReviewPolicy.requiresReview(
            existing != null,
            state.phase,
            action
        )
        if (!needsReview) {
            applyAction(onClose, session, onRemove, action)
            return
        }
        if (state.phase == VoicePhase.RECORDING) session.stopRecording() else session.pausePlayback()
        pendingReviewAction = action
    }

    // Back presses and taps outside go through requestAction as CLOSE, so they get the same busy
    // guard and review check as Cancel.
    AppAlertDialog(
        onDismissRequest = { requestAction(VoiceReviewAction.CLOSE) },
        title = { Text(stringResource(if (existing == null) R.string.compose_voice_title else R.string.compose_voice_preview)) },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 430.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                VoiceDraftPrivacyBanner(
                    carrierConversation = conversationId.startsWith("carrier:"),
                    storageLabel = MediaReviewPolicy.storageLabel(existing != null, state.phase)
                )
                if (existing == null && state.phase == VoicePhase.IDLE) Text(stringResource(R.string.compose_voice_tap_record), style = MaterialTheme.typography.bodyMedium)
                when (state.phase) {
                    VoicePhase.RECORDING -> {
                        Text(stringResource(R.string.compose_voice_recording, VoiceNoteRules.clock(state.millis)), style = MaterialTheme.typography.headlineSmall)
                        // Fills over 120000 ms, two minutes: at 30000 ms it shows 0.25, and
                        // coerceIn holds it at full past that.
                        LinearProgressIndicator(progress = { (state.millis / 120000f).coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth())
                    }
                    VoicePhase.STARTING -> Text(stringResource(R.string.compose_voice_starting))
                    VoicePhase.LOADING -> Text(stringResource(R.string.compose_voice_opening))
                    VoicePhase.SAVING -> Text(stringResource(R.string.compose_voice_saving))
                    else -> Unit
                }
                // LOADING shows the controls too but passes false as their first flag; the last
                // callback seeks back to 0.
                if (state.phase in setOf(VoicePhase.READY, VoicePhase.PLAYING, VoicePhase.PAUSED, VoicePhase.LOADING)) {
                    LocalPlaybackControls(state.phase != VoicePhase.LOADING, state.phase == VoicePhase.PLAYING, state.millis, state.durationMillis, session::togglePlayback, session::seekTo, { session.seekTo(0) })
                    if (state.phase == VoicePhase.LOADING) TextButton(onClick = session::cancelLoading) { Text(stringResource(R.string.compose_cancel)) }
                    // Record again exists only for new notes and may ask for confirmation before
                    // the take is discarded.
                    if (existing == null) TextButton(onClick = { requestAction(VoiceReviewAction.RECORD_AGAIN) }) { Text(stringResource(R.string.compose_voice_record_again)) }
                }
                micError?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                state.notice?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                // Opens this app's details page in system settings; if starting the activity
                // throws, a fallback message replaces the crash.
                if (micDenied) TextButton(onClick = {
                    val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + context.packageName))
                    try { context.startActivity(intent) } catch (_: Exception) { micError = context.getString(R.string.compose_voice_open_settings) }
                }) { Text(stringResource(R.string.compose_voice_settings)) }
                if (existing == null) {
                    Text(stringResource(R.string.compose_voice_stops), style = MaterialTheme.typography.bodySmall)
                }
                if (onRemove != null) {
                    TextButton(onClick = { requestAction(VoiceReviewAction.REMOVE) }, enabled = !busy) { Text(stringResource(R.string.compose_voice_remove)) }
                }
            }
        },
        confirmButton = {
            when {
                // Branch order decides the button: preview mode always gets Done, then Stop while
                // recording, then Add when the policy allows it, then Record when idle. If no
                // branch matches, there is no confirm button.
                existing != null -> MidnightButton(onClick = onClose) { Text(stringResource(R.string.compose_done)) }
                state.phase == VoicePhase.RECORDING -> MidnightButton(onClick = session::stopRecording) { Text(stringResource(R.string.compose_stop_recording)) }
                MediaReviewPolicy.canAdd(existing != null, state.phase) -> MidnightButton(onClick = session::addToDraft) { Text(stringResource(R.string.compose_voice_add)) }
                // Checks the permission again on each tap, since it may have changed in settings,
                // and clears an earlier denial when granted.
                state.phase == VoicePhase.IDLE -> MidnightButton(onClick = {
                    val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                    if (granted) {
                        micError = null; micDenied = false
                        beginRecordingOnResume = true
                    } else requestMic.launch(Manifest.permission.RECORD_AUDIO)
                }) { Text(stringResource(R.string.compose_record)) }
            }
        },
        dismissButton = {
            if (existing == null) {
                // Only new notes get Cancel; previews close with Done.
                TextButton(onClick = { requestAction(VoiceReviewAction.CLOSE) }, enabled = !busy) {
                    Text(stringResource(R.string.compose_cancel))
                }
            }
        }
    )
    // Shown while an action waits for confirmation; outside taps and Cancel just clear it, and a
    // busy session blocks both.
    pendingReviewAction?.let { action ->
        AppAlertDialog(
            onDismissRequest = { if (!busy) pendingReviewAction = null },
            title = {
                Text(stringResource(
                    when (action) {
                        VoiceReviewAction.REMOVE -> R.string.compose_voice_remove_title
                        else -> R.string.compose_voice_discard_title
                    }
                ))
            },
            text = {
                Text(stringResource(
                    when (action) {
                        VoiceReviewAction.REMOVE -> R.string.compose_voice_remove_body
                        else -> R.string.compose_voice_discard_body
                    }
                ))
            },
            confirmButton = {
                TextButton(onClick = {
                    pendingReviewAction = null
                    applyAction(onClose, session, onRemove, action)
                }, enabled = !busy) {
                    Text(stringResource(if (action == VoiceReviewAction.REMOVE) R.string.compose_voice_remove_draft else R.string.compose_voice_discard))
                }
            },
            dismissButton = { TextButton(onClick = { pendingReviewAction = null }, enabled = !busy) { Text(stringResource(R.string.compose_cancel)) } }
        )
    }
}

/**
 * Runs a request after any review. CLOSE and REMOVE close through the caller, while RECORD_AGAIN
 * only discards the current take and leaves the dialog open.
 */
private fun applyAction(
    onClose: () -> Unit,
    session: VoiceNoteSession,
    onRemove: (() -> Unit)?,
    action: VoiceReviewAction
) {
    when (action) {
        VoiceReviewAction.CLOSE -> onClose()
        VoiceReviewAction.RECORD_AGAIN -> session.discardRecording()
        VoiceReviewAction.REMOVE -> {
            // Closes before onRemove runs; with a null onRemove, REMOVE only closes.
            onClose()
            onRemove?.invoke()
        }
    }
}

/**
 * The bold line is the storage label chosen by MediaReviewPolicy; the note under it picks the
 * carrier text or the private text.
 */
@Composable
private fun VoiceDraftPrivacyBanner(carrierConversation: Boolean, storageLabel: String) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.primary.copy(alpha = .10f)
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The null content description makes the lock icon decorative for accessibility
            // services.
            Icon(Icons.Default.Lock, null, tint = MaterialTheme.colorScheme.primary)
            Column(modifier = Modifier.padding(start = 10.dp)) {
                Text(storageLabel, fontWeight = FontWeight.SemiBold)
                Text(
                    stringResource(if (carrierConversation) R.string.compose_voice_carrier_note else R.string.compose_voice_private_note),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
