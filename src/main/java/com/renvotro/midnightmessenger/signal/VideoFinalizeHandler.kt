/*
 * Handles a recording's finalize event. While busy is set, it prepares the recorded file as media
 * on the IO dispatcher, deletes the file, and reports the result through onCaptured or onError.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.net.Uri
import androidx.camera.video.VideoRecordEvent
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.R
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class VideoFinalizeHandler(
    private val event: VideoRecordEvent.Finalize,
    private val context: Context,
    private val file: File,
    private val busy: MutableState<Boolean>,
    private val onCaptured: (PreparedMedia) -> Unit,
    private val onError: (String) -> Unit,
) {
    suspend fun handle() {
        busy.value = true
        // A recording cut off by its duration limit still leaves a saved file, so only other
        // errors skip preparation.
        val prepared = if (!event.hasError() || event.error == VideoRecordEvent.Finalize.ERROR_DURATION_LIMIT_REACHED) {
            runCatching { withContext(Dispatchers.IO) { SignalMediaPrep.prepare(context, Uri.fromFile(file)) } }.getOrNull()
        } else {
            null
        }
        withContext(Dispatchers.IO) { file.delete() }
        busy.value = false
        if (prepared != null) onCaptured(prepared) else onError(context.getString(R.string.upd_video_failed))
    }
}
