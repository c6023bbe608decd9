package com.renvotro.midnightmessenger

import androidx.compose.runtime.MutableState

/** Clears the in-group flag once the start-chat view is no longer shown. */
suspend fun resetStartChatInGroup(
    showStartChat: MutableState<Boolean>,
    startChatInGroup: MutableState<Boolean>,
) {
    // This only clears the flag. While start-chat is shown, the flag stays as it is.
    if (!showStartChat.value) startChatInGroup.value = false
}
