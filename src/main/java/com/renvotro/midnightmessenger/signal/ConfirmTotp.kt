/*
 * Checks the typed one-time code and writes the result into Compose state: done on success, a
 * localized error text otherwise.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.R

internal suspend fun confirmTotp(
    context: Context,
    code: MutableState<String>,
    done: MutableState<Boolean>,
    problem: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    if (SignalMessaging.totpConfirm(context, code.value)) done.value = true
    else problem.value = context.getString(R.string.login_totp_wrong)
    // Reset after either outcome of the check.
    busy.value = false
}
