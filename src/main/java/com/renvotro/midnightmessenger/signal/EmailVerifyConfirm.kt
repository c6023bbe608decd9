/*
 * Confirms the typed email code, clears the busy flag, then either stores the trimmed address hint
 * and closes, or shows the error.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context

import androidx.compose.runtime.MutableState

internal suspend fun emailVerifyConfirm(
    context: Context,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    email: MutableState<String>,
    code: MutableState<String>,
    onClose: (Boolean) -> Unit,
) {
    val msg = SignalMessaging.confirmEmail(context, code.value)
    busy.value = false
    // A null message means the confirmation succeeded.
    if (msg == null) {
        AccountSetupStore.setEmailHint(context, email.value.trim())
        onClose(true)
    } else {
        error.value = msg
    }
}
