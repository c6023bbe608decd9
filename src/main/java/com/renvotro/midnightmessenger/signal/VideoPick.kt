/*
 * Prepares a picked video off the main thread, then adds it through SignalMessaging and shows
 * whatever message that returns. After that it clears the busy state and refreshes the profile. A
 * failure while preparing the video shows an error instead.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.OwnProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun pickVideo(
    context: Context, uri: Uri,
    error: MutableState<String?>, busy: MutableState<String?>, profile: MutableState<OwnProfile>,
) {
    withContext(Dispatchers.IO) {
        runCatching { SignalMediaPrep.profileVideo(context, uri) }
    }.onSuccess { video ->
        // The returned message (or null) goes into the error line.
        val synced = SignalMessaging.addProfileVideo(context, video)
        mediaStepError(error, synced)
        mediaStepBusy(busy, null)
        // The profile is refreshed only on the success path, after busy is cleared.
        mediaStepRefresh(profile)
    }.onFailure {
        mediaStepError(error, it.message ?: context.getString(R.string.onb_video_unusable))
        mediaStepBusy(busy, null)
    }
}
