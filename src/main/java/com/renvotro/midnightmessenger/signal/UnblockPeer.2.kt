package com.renvotro.midnightmessenger.signal

import android.content.Context

// Unblocks the peer of the current conversation.
private suspend fun unblockPeer(
    context: Context,
    peerAccountId: String,
) {
    // No result is checked, so a failed unblock is not reported.
    SignalMessaging.unblock(context, peerAccountId)
}
