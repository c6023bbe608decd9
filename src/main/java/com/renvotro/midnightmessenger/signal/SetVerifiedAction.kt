/*
 * Sets a peer's verified flag to next, and mirrors it into Compose state after the suspend call
 * returns.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context

import androidx.compose.runtime.MutableState

suspend fun setVerifiedAction(
    context: Context,
    peerAccountId: String,
    next: Boolean,
    verified: MutableState<Boolean>
) {
    SignalMessaging.setVerified(context, peerAccountId, next)
    verified.value = next
}
