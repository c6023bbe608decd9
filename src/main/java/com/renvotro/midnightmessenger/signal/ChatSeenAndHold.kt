package com.renvotro.midnightmessenger.signal

import android.content.Context
import kotlinx.coroutines.awaitCancellation

/**
 * Seen+hold tail — announce seen, flip read, then sit until the scope
 * cancels us. Never returns (awaitCancellation).
 */
suspend fun chatSeenAndHold(context: Context, peerAccountId: String): Nothing {
    // Seen is announced before read is flipped, once each, before the hold begins.
    SignalMessaging.markSeen(context, peerAccountId)
    SignalMessaging.markRead(context, peerAccountId)
    // Hold the scope open; awaitCancellation never returns normally.
    awaitCancellation()
}
