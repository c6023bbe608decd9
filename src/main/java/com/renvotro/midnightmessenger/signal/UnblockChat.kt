package com.renvotro.midnightmessenger.signal

import android.content.Context

/**
 * Unblocks the peer of this chat.
 */
suspend fun unblockChat(context: Context, peerAccountId: String) {
    // Nothing is caught here, so failures from unblock reach the caller.
    SignalMessaging.unblock(context, peerAccountId)
}
