/*
 * Sends a prepared media clip with no caption, stores the returned error text in `error` (null on
 * success), then clears the sending flag.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context

import androidx.compose.runtime.MutableState

// The media-clip send step of `SignalChatScreen`.
internal suspend fun sendClip(
    context: Context,
    peerAccountId: String,
    clip: PreparedMedia,
    error: MutableState<String?>,
    sending: MutableState<Boolean>,
) {
    error.value = SignalMessaging.sendMedia(context, peerAccountId, clip, null)
    sending.value = false
}
