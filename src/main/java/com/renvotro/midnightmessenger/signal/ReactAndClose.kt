package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.signalpilot.ChatEntry

/**
 * Sends a reaction ([emoji]); on success closes the sheet, on failure surfaces the error
 * and leaves the sheet open.
 */
internal suspend fun reactAndClose(
    context: Context,
    entry: ChatEntry,
    emoji: String?,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    onClose: () -> Unit,
) {
    val err = SignalMessaging.react(context, entry, emoji)
    error.value = err
    // busy is cleared whether the reaction succeeded or failed.
    busy.value = false
    // A null from react clears any earlier error and closes the sheet; a message keeps it open.
    if (error.value == null) onClose()
}
