/*
 * Removes a conversation's private chat link by changing it to null, waits for the repository's
 * result, and then ends the saving state.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.runtime.MutableState

import com.renvotro.midnightmessenger.data.PrivateChatLink
import com.renvotro.midnightmessenger.data.PrivateChatLinksRepository

internal suspend fun removeAssociation(
    repository: PrivateChatLinksRepository,
    conversationId: String,
    link: PrivateChatLink,
    saving: MutableState<Boolean>,
    owned: MutableState<Boolean>,
    problem: MutableState<String?>,
) {
    val changed =
        repository.change(conversationId, link, null).await()
    // Saving is cleared whether or not the change succeeded.
    saving.value = false
    // The error is reported only when the change failed and owned is still true.
    if (!changed && owned.value) {
        problem.value = "Couldn't remove the association. Try again."
    }
}
