/*
 * Sends a GIF as media, then stores the result in error and clears sending.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState

/** Sends a GIF through the media pipeline. */
internal suspend fun sendGifAction(
    context: Context,
    peerAccountId: String,
    gif: PreparedMedia,
    error: MutableState<String?>,
    sending: MutableState<Boolean>
) {
    error.value = SignalMessaging.sendMedia(context, peerAccountId, gif, null)
    // Reset only once the send returns, so the flag stays true while the call suspends.
    sending.value = false
}
