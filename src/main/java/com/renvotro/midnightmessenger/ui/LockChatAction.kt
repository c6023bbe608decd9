package com.renvotro.midnightmessenger.ui

import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.data.LockedChatsRepository

/** Locks or unlocks [conversationId]; success ends the flow via [onDone]. */
private suspend fun lockChatAction(
    repository: LockedChatsRepository,
    conversationId: String,
    locked: Boolean,
    onDone: () -> Unit,
    busy: MutableState<Boolean>,
    failed: MutableState<Boolean>,
) {
    // busy clears even if the call throws; then neither onDone runs nor failed is set.
    val ok = try {
        // Requests the opposite of [locked].
        repository.setLocked(conversationId, !locked).await()
    } finally {
        busy.value = false
    }
    if (ok) {
        // Pulse only on a lock, not an unlock.
        if (!locked) LockedChatsMotion.chatLocked()
        onDone()
    } else {
        failed.value = true
    }
}
