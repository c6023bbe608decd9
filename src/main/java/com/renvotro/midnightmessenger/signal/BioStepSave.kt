/*
 * Saves the trimmed bio into the user's own profile, then calls onDone only if the profile edit
 * returns no error.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.signalpilot.OwnProfile

internal suspend fun saveBioStep(
    context: Context,
    onDone: () -> Unit,
    bio: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // The edit's result is stored as the error. Every other field is copied from current, so only
    // the bio changes.
    error.value = SignalMessaging.editOwnProfile(context) { current ->
        OwnProfile(
            current.displayName,
            current.pronouns,
            bio.value.trim(),
            current.avatarJpeg,
            current.details,
            current.audiences,
            current.isBusiness,
            current.basicsOnly,
            current.aiHost,
            current.highlightAudiences,
        )
    }
    // busy is cleared before the error check, so it resets on failure as well as on success.
    busy.value = false
    if (error.value == null) onDone()
}
