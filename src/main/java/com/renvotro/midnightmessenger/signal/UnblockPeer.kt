package com.renvotro.midnightmessenger.signal

import android.content.Context

// Unblocks the peer of the current conversation.
/**
 * Suspending, so it must be called from a coroutine or another suspend function.
 */
suspend fun unblockPeer(context: Context, peerAccountId: String) {
    // No result is checked, so a failed unblock is not reported.
    SignalMessaging.unblock(context, peerAccountId)
}
