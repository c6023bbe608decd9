package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.signalpilot.ChatEntry

/**
 * Reports a message for [reason]; on success closes the sheet, on failure surfaces the
 * error and leaves the sheet open.
 */
internal suspend fun reportAndClose(
    context: Context,
    entry: ChatEntry,
    reason: MutableState<String>,
    error: MutableState<String?>,
    onClose: () -> Unit,
) {
    // reason is read now, so the value current at this call is sent.
    val err = SignalMessaging.report(context, entry, reason.value)
    // A null clears any earlier error before the sheet closes.
    error.value = err
    if (error.value == null) onClose()
}
