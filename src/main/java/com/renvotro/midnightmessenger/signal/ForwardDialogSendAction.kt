package com.renvotro.midnightmessenger.signal

import android.content.Context

import androidx.compose.runtime.MutableState

import com.renvotro.midnightmessenger.signalpilot.ChatEntry

import kotlinx.coroutines.CoroutineScope

/** The dialog's send action, bound to its scope and state. */
internal fun forwardDialogSendAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    context: Context,
    entry: ChatEntry,
    onDone: (Boolean) -> Unit,
    selected: MutableState<List<String>>,
): () -> Unit = {
    forwardDialogSend(scope, busy, error, context, entry, onDone, selected)
}
