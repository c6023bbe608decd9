/*
 * Sends a sticker by id, records the send result in error, then resets sending.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState

/** Sends a sticker into the chat. */
internal suspend fun sendStickerAltAction(
    context: Context,
    peerAccountId: String,
    id: String,
    error: MutableState<String?>,
    sending: MutableState<Boolean>
) {
    error.value = SignalMessaging.sendSticker(context, peerAccountId, id)
    // Reset only once the send returns, so the flag stays true while the call suspends.
    sending.value = false
}
