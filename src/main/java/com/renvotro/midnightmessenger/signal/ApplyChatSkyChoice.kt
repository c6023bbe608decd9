package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * On a failed save the dialog stays open and only the failure flag is set.
 */
internal suspend fun applyChatSkyChoice(
    context: Context,
    onClose: () -> Unit,
    chatId: String?,
    choice: SkyChoice,
    everyChat: MutableState<Boolean>,
    failed: MutableState<Boolean>,
) {
    val saved = ChatSkyStore.update(context) { book ->
        if (chatId == null || everyChat.value) {
            // Every chat: set the sky for all chats and drop this chat's own
            // choice so it follows the shared one.
            val stamped = book.setAll(choice)
            // With no chatId there is no per-chat choice to drop.
            if (chatId != null) stamped.clearChat(chatId) else stamped
        } else {
            book.setChat(chatId, choice)
        }
    }
    if (saved) onClose() else failed.value = true
}
