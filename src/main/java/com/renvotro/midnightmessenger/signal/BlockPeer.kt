package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

// Blocks the peer, clears the busy flag, and either closes the dialog and reports the block or
// shows why it did not take effect.
internal suspend fun blockPeer(
    context: Context,
    peerAccountId: String,
    onDismiss: () -> Unit,
    onBlocked: () -> Unit,
    blockFailed: String,
    busy: MutableState<Boolean>,
) {
    SignalMessaging.block(context, peerAccountId)
    busy.value = false
    // Success is judged by re-reading the blocked state, not by anything the block call returns.
    if (SignalMessaging.isBlocked(peerAccountId)) {
        // The dialog closes before onBlocked runs.
        onDismiss()
        onBlocked()
    } else {
        // Show the last recorded problem, or the generic failure text when there is none.
        val problem = SignalMessaging.lastProblem()
        Toast.makeText(context, problem ?: blockFailed, Toast.LENGTH_LONG).show()
    }
}
