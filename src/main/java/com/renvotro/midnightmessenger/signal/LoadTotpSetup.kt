/*
 * Fetches the one-time-code setup into Compose state, storing the failure's message instead when
 * the call fails.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.signalpilot.SignInApi

internal suspend fun loadTotpSetup(
    context: Context,
    totp: MutableState<SignInApi.TotpSetup?>,
    message: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    val result = SignalMessaging.totpSetup(context)
    result.onSuccess { totp.value = it }
    // Stores null when the exception carries no message text.
    result.exceptionOrNull()?.let { message.value = it.message }
    busy.value = false
}
