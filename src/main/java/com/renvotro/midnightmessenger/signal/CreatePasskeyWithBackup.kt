/*
 * Creates a passkey through SignalMessaging and maps the result onto three Compose states the
 * caller owns: done, error text and busy.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context

import androidx.compose.runtime.MutableState

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signal.SignalMessaging.PasskeyResult

/** Create a passkey with a backup and show the outcome. */
private suspend fun createPasskeyWithBackup(
    context: Context,
    passkeyDone: MutableState<Boolean>,
    passkeyError: MutableState<String?>,
    passkeyBusy: MutableState<Boolean>,
) {
    when (val result = SignalMessaging.createPasskeyWithBackup(context)) {
        PasskeyResult.Done -> passkeyDone.value = true
        // This still counts as done; the note string is shown through the error state.
        PasskeyResult.DoneWithoutBackup -> {
            passkeyDone.value = true
            passkeyError.value =
                context.getString(R.string.login_passkey_no_prf_note)
        }

        is PasskeyResult.Failed -> passkeyError.value = result.message
        PasskeyResult.Cancelled -> Unit
    }
    // Busy clears after each result, cancellation included.
    passkeyBusy.value = false
}
