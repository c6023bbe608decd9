package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState

/** Set phone, report success or error, and stop busy. */
internal suspend fun submitPhone(
    context: Context,
    e164: String,
    onDone: (Boolean) -> Unit,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    val res = SignalMessaging.setPhone(context, e164)
    // Only success calls onDone, and a success keeps any earlier error message.
    if (res.isSuccess) onDone(true)
    res.exceptionOrNull()?.let { err -> error.value = err.message }
    // Busy clears on both outcomes.
    busy.value = false
}
