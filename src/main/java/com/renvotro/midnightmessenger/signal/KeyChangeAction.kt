/*
 * Accepts a peer's changed key, then runs onReviewNumber; if accepting throws, the callback is
 * skipped.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context

suspend fun acceptKeyChangeAction(
    context: Context,
    peerAccountId: String,
    onReviewNumber: () -> Unit
) {
    SignalMessaging.acceptKeyChange(context, peerAccountId)
    onReviewNumber()
}
