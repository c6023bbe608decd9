/*
 * Prepares a picked image off the main thread and accepts it only as JPEG. It passes the bytes as
 * a one-item list to the shared save step, with a transform that leaves the profile unchanged. Any
 * failure shows an error and clears the busy state.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.OwnProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun pickPhoto(
    context: Context, uri: Uri, scope: CoroutineScope,
    busy: MutableState<String?>, error: MutableState<String?>, profile: MutableState<OwnProfile>,
) {
    withContext(Dispatchers.IO) {
        runCatching {
            val out = SignalMediaPrep.prepare(context, uri)
            // A non-JPEG result throws MediaRejected, so its message reaches the error line
            // through onFailure.
            if (out.mime != "image/jpeg") {
                throw MediaRejected(context.getString(R.string.onb_media_types))
            }
            out.bytes
        }
    }.onSuccess { bytes ->
        mediaStepSave(scope, busy, error, context, profile, "photo", listOf(bytes),
            transform = { it })
    }.onFailure {
        mediaStepError(error, it.message ?: context.getString(R.string.onb_photo_unusable))
        mediaStepBusy(busy, null)
    }
}
