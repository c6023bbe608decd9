/*
 * Writes a trimmed status and its optional clear time into the user's own profile, keeps the
 * edit's error text, and calls onDone only when that text is null.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context

import androidx.compose.runtime.MutableState

/** Save the status to the profile. */
private suspend fun saveStatusProfile(
    context: Context,
    onDone: () -> Unit,
    clear: MutableState<StatusClear>,
    status: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    val clearMillis = clear.value.millis
    // Null millis leaves statusUntil null; otherwise the clear time is now plus the millis.
    val clearsAt = clearMillis?.let { System.currentTimeMillis() + it }
    error.value = SignalMessaging.editOwnProfile(context) { profile ->
        copyDetails(
            profile,
            profile.details.copy(
                status = status.value.trim(),
                statusUntil = clearsAt,
            ),
        )
    }
    busy.value = false
    if (error.value == null) onDone()
}
