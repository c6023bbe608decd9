/*
 * Sends a prepared GIF to the group with no caption, shows whatever error text the send returns,
 * then clears the sending flag.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun sendGroupGifAction(
    context: Context,
    groupId: String,
    gif: PreparedMedia,
    disappearSeconds: Int?,
    error: MutableState<String?>,
    sending: MutableState<Boolean>,
) {
    val failure = SignalMessaging.sendGroupMedia(
        context,
        groupId,
        gif,
        caption = null,
        disappearSeconds = disappearSeconds,
    )
    // A null result wipes any error shown before.
    error.value = failure
    sending.value = false
}
