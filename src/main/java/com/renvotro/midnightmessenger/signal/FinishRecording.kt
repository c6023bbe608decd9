/*
 * Turns a completed CameraX recording event into a sealed clip or a localized error message, and
 * the callbacks run only after the staging area is closed and busy is reset.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.camera.video.VideoRecordEvent
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Seals the finished video while busy, closes the staging area, then clears busy before
 * reporting the result to the UI.
 */
internal suspend fun finishRecording(
    event: VideoRecordEvent,
    onCaptured: (PreparedMedia) -> Unit,
    onError: (String) -> Unit,
    context: Context,
    busy: MutableState<Boolean>,
    done: SealedStaging,
) {
    busy.value = true
    // The cast throws unless the caller passes a Finalize event, so this must only be called for
    // the recording's final event.
    val finalize = event as VideoRecordEvent.Finalize
    // A recording stopped by its duration limit is still sealed as a clip, while any other error
    // skips sealing.
    val clip = if (!finalize.hasError() || finalize.error == VideoRecordEvent.Finalize.ERROR_DURATION_LIMIT_REACHED) {
        // Any exception while sealing becomes null, which ends in the video-failed message.
        runCatching { withContext(Dispatchers.IO) { SealedCapture.video(context, done) } }.getOrNull()
    } else null
    withContext(Dispatchers.IO) { done.close() }
    busy.value = false
    if (clip != null) onCaptured(clip) else onError(context.getString(R.string.upd_video_failed))
}
