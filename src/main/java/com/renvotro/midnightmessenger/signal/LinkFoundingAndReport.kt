/*
 * Submits the entered founding code once, then calls onDone(true) on success or copies the failure
 * message into error, and clears busy after either result.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState

/** Claim founding, then report done or error and stop busy. */
internal suspend fun linkFoundingAndReport(
    context: Context,
    code: MutableState<String>,
    onDone: (Boolean) -> Unit,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    val res = SignalMessaging.linkFounding(context, code.value)
    if (res.isSuccess) onDone(true)
    res.exceptionOrNull()?.let { err -> error.value = err.message }
    busy.value = false
}
