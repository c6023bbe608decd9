package com.renvotro.midnightmessenger.signal

import android.content.Context

/**
 * Stops live location for this chat's peer, refreshes the engine and closes the dialog.
 */
suspend fun stopLiveLocationAndClose(context: Context, peerAccountId: String, onClose: () -> Unit) {
    // Stop this peer's session, then let the engine refresh its state.
    SignalMessaging.stopLiveLocation(context, peerAccountId)
    LiveLocationEngine.refresh(context)
    // The dialog closes only after both suspend calls finish; if either throws, it stays open.
    onClose()
}
