/*
 * Sends a username change through one of three paths, stores the returned error string in Compose
 * state, and leaves editing mode only on success.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context

import androidx.compose.runtime.MutableState

/** Save the handle: a case-only edit, a set with the reservation token, or a plain set. */
internal suspend fun submitUsernameChange(
    caseOnly: Boolean,
    context: Context,
    name: MutableState<String>,
    claim: MutableState<String>,
    reserved: Boolean,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    current: MutableState<String>,
    editing: MutableState<Boolean>,
) {
    // A null result means success, and any other value is shown as the error message.
    val err =
        if (caseOnly) {
            // A case-only edit takes precedence over a reservation token.
            SignalMessaging.changeUsernameCase(context = context, nickname = name.value)
        } else if (reserved) {
            SignalMessaging.changeUsername(
                context = context,
                nickname = name.value,
                reservationTokenB64 = claim.value,
            )
        } else {
            SignalMessaging.changeUsername(context = context, nickname = name.value, reservationTokenB64 = null)
        }
    error.value = err
    busy.value = false
    // On failure, the editor stays open with the typed name kept.
    if (err == null) {
        current.value = name.value
        editing.value = false
    }
}
