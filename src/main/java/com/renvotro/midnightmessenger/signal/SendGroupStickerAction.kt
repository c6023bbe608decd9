/*
 * Sends a sticker by id to the group, shows whatever error text the send returns, and then clears
 * the sending flag.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun sendGroupStickerAction(
    context: Context,
    groupId: String,
    stickerId: String,
    error: MutableState<String?>,
    sending: MutableState<Boolean>,
) {
    val failure = SignalMessaging.sendGroupSticker(context, groupId, stickerId)
    error.value = failure
    sending.value = false
}
