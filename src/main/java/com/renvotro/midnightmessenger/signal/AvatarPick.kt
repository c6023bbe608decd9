/*
 * Prepares a picked image as avatar bytes off the main thread, then hands them to the shared media
 * save step. The transform rebuilds the profile with only the avatar replaced. On failure it shows
 * the exception's message or a fallback string and clears the busy state.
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

internal suspend fun pickAvatar(
    context: Context, uri: Uri, scope: CoroutineScope,
    busy: MutableState<String?>, error: MutableState<String?>, profile: MutableState<OwnProfile>,
) {
    // runCatching inside withContext turns any exception from preparing the image into a Result,
    // so exactly one of onSuccess or onFailure runs.
    withContext(Dispatchers.IO) { runCatching { SignalMediaPrep.avatar(context, uri) } }
        .onSuccess { bytes ->
            mediaStepSave(scope, busy, error, context, profile, "avatar",
                transform = {
                    OwnProfile(it.displayName, it.pronouns, it.bio, bytes, it.details, it.audiences,
                        it.isBusiness, it.basicsOnly, it.aiHost, it.highlightAudiences)
                })
        }
        .onFailure { mediaStepError(error, it.message ?: context.getString(R.string.onb_photo_unusable)); mediaStepBusy(busy, null) }
}
