/*
 * Marks a peer verified, then updates the Compose state only after that call returns.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context

import androidx.compose.runtime.MutableState

suspend fun markVerifiedAction(
    context: Context,
    peerAccountId: String,
    verified: MutableState<Boolean>
) {
    SignalMessaging.setVerified(context, peerAccountId, true)
    verified.value = true
}
