/*
 * Asks SignalMessaging to create a passkey with backup and maps each PasskeyResult onto the
 * caller's Compose state and callback.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.R

internal suspend fun signInMethodStepCreatePasskey(
    context: Context,
    onDone: () -> Unit,
    note: MutableState<String?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    when (val r = SignalMessaging.createPasskeyWithBackup(context)) {
        SignalMessaging.PasskeyResult.Done -> onDone()
        // Creation still succeeded here, so a note is shown and the step completes anyway.
        SignalMessaging.PasskeyResult.DoneWithoutBackup -> {
            note.value = context.getString(R.string.login_passkey_no_prf_note)
            onDone()
        }
        // Cancelling leaves note and error untouched and does not call onDone.
        SignalMessaging.PasskeyResult.Cancelled -> {}
        is SignalMessaging.PasskeyResult.Failed -> error.value = r.message
    }
    // Runs after every result branch once the suspending call returns.
    busy.value = false
}
