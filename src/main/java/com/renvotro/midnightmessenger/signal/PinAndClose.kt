package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.signalpilot.ChatEntry

/**
 * Pins ([isPinned] false) or unpins ([isPinned] true) a message; on success closes the
 * sheet, on failure surfaces the error and leaves the sheet open.
 */
internal suspend fun pinAndClose(
    context: Context,
    entry: ChatEntry,
    isPinned: Boolean,
    error: MutableState<String?>,
    onClose: () -> Unit,
) {
    // pinMessage takes the new state, so !isPinned pins an unpinned message and unpins a pinned
    // one.
    val err = SignalMessaging.pinMessage(context, entry, !isPinned)
    // Overwriting error clears an earlier message on success.
    error.value = err
    if (error.value == null) onClose()
}
