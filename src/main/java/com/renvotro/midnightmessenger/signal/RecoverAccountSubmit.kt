package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Recover Account submit tail. Records the outcome of the recovery in the
 * error state and clears the busy flag.
 */
suspend fun recoverAccountSubmit(
    context: Context,
    username: MutableState<String>,
    code: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    val ctx = context
    val result = SignalMessaging.recover(
        ctx,
        username.value,
        code.value,
    )
    // The error state receives whatever recover returns, whether it reports success or failure.
    error.value = result
    // Cleared only after recover returns, so busy covers the whole call.
    busy.value = false
}
