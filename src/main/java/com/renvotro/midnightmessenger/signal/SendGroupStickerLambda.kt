/*
 * Sends one sticker, fixed at construction, to a group, then writes the outcome into Compose state
 * the UI observes.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState

class SendGroupStickerLambda(
    private val context: Context,
    private val groupId: String,
    private val id: String,
    private val errorState: MutableState<String?>,
    private val sendingState: MutableState<Boolean>,
) {

    suspend fun invoke() {
        val err = SignalMessaging.sendGroupSticker(context, groupId, id)
        // The returned error, null included, is stored first; the sending flag is then cleared
        // whatever the result.
        errorState.value = err
        sendingState.value = false
    }
}
