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
    // setPhone answers null on success, else the failure text.
    val problem = SignalMessaging.setPhone(context, e164)
    // Only success calls onDone, and a success keeps any earlier error message.
    if (problem == null) onDone(true) else error.value = problem
    // Busy clears on both outcomes.
    busy.value = false
}
