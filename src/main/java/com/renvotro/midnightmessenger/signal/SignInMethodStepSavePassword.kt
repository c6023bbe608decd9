/*
 * Sets the chosen password through SignalMessaging, where a non-null return is an error message;
 * on success it also hands the password to the password manager, then calls onDone.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun signInMethodStepSavePassword(
    context: Context,
    chosen: String,
    onDone: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    val err = SignalMessaging.setPassword(context, chosen)
    busy.value = false
    if (err != null) {
        error.value = err
    } else {
        // A null username is passed as an empty string.
        RecoveryClipboard.saveToPasswordManager(context, SignalMessaging.myUsername().orEmpty(), chosen)
        onDone()
    }
}
