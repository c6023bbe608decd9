package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Creates the recovery code and records the result in the error state.
 */
suspend fun recoveryCodeCreate(context: Context, error: MutableState<String?>) {
    val ctx = context
    val code = SignalMessaging.createRecoveryCode(ctx)
    // The created code is shown to the user through the error state.
    error.value = code
}
