/*
 * Marks the group as seen once, then suspends until the calling coroutine is cancelled.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import kotlinx.coroutines.awaitCancellation

private suspend fun markSeenAndAwait(context: Context, groupId: String) {
    SignalMessaging.markSeen(context, groupId)
    awaitCancellation()
}
