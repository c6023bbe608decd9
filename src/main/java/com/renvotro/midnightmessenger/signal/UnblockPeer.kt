package com.renvotro.midnightmessenger.signal

import android.content.Context

/**
 * Suspending, so it must be called from a coroutine or another suspend function.
 */
suspend fun unblockPeer(context: Context, peerAccountId: String) {
    SignalMessaging.unblock(context, peerAccountId)
}
