package com.renvotro.midnightmessenger.signal

import android.content.Context

import androidx.compose.runtime.MutableState

import com.renvotro.midnightmessenger.signalpilot.ChatEntry

/** Sends the reaction update, keeps its error, and closes the dialog when there is none. */
private suspend fun reactionListDialogSend(
    context: Context,
    entry: ChatEntry,
    onClose: () -> Unit,
    errorState: MutableState<String?>,
) {
    // Holds the message returned by react(), or null on success. A failed send leaves the dialog
    // open with its error shown.
    errorState.value = SignalMessaging.react(context, entry, null)
    if (errorState.value == null) onClose()
}
