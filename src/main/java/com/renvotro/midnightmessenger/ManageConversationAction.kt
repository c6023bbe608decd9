/*
 * Returns a click handler that reads selection mode when tapped, then updates the selection or
 * picks the conversation.
 */
package com.renvotro.midnightmessenger

import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.model.Conversation
import com.renvotro.midnightmessenger.ui.InboxOrganization

/** In selection mode toggles the conversation's selection, otherwise marks it for management. */
fun manageConversationAction(
    selectingInbox: MutableState<Boolean>,
    selectedVisibleIds: Set<String>,
    item: Conversation,
    selectedInboxIds: MutableState<Set<String>>,
    manageConversation: MutableState<Conversation?>,
): () -> Unit = {
    if (selectingInbox.value) {
        // Toggles against the id set captured when the handler was built, not selectedInboxIds'
        // current value.
        selectedInboxIds.value = InboxOrganization.toggle(selectedVisibleIds, item.id)
    } else {
        manageConversation.value = item
    }
}
