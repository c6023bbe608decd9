package com.renvotro.midnightmessenger.signal

import android.content.Context

import androidx.compose.runtime.MutableState

import com.renvotro.midnightmessenger.signalpilot.OwnProfile

/** Save [next] and store the error; if there is none, reload the own profile. */
internal suspend fun saveProfileAndRefresh(
    context: Context,
    next: OwnProfile,
    errorState: MutableState<String?>,
    ownProfileState: MutableState<OwnProfile?>,
) {
    val error = SignalMessaging.saveOwnProfile(context, next)
    errorState.value = error
    // On error the reload is skipped and ownProfileState keeps its previous value. If the reload
    // returns null, the saved value is shown instead.
    if (errorState.value == null) {
        val refreshed = SignalMessaging.ownProfile()
        ownProfileState.value = refreshed ?: next
    }
}
