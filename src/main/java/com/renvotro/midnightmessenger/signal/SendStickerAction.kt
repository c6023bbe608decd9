/*
 * Sends a sticker by id, then stores the result in error and clears sending.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState

/** Sends a sticker into the chat. */
internal suspend fun sendStickerAction(
    context: Context,
    peerAccountId: String,
    id: String,
    error: MutableState<String?>,
    sending: MutableState<Boolean>
) {
    // The assignment replaces any earlier error, so a null result clears it.
    error.value = SignalMessaging.sendSticker(context, peerAccountId, id)
    sending.value = false
}
