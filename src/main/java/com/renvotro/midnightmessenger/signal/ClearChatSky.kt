/*
 * Removes one chat's own sky choice through ChatSkyStore, then closes on success or sets failed;
 * chatId must be non-null.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun clearChatSky(
    context: Context,
    onClose: () -> Unit,
    chatId: String?,
    failed: MutableState<Boolean>,
) {
    val saved = ChatSkyStore.update(context) { book -> book.clearChat(chatId!!) }
    if (saved) onClose() else failed.value = true
}
