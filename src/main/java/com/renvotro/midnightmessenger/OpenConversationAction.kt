/*
 * Returns a handler that ignores its string argument; when tapped, selection mode decides between
 * toggling selection and opening the conversation.
 */
package com.renvotro.midnightmessenger

import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.model.Conversation
import com.renvotro.midnightmessenger.ui.InboxOrganization

/** In selection mode toggles the conversation's selection, otherwise opens it. */
fun openConversationAction(
    selectingInbox: MutableState<Boolean>,
    selectedVisibleIds: Set<String>,
    item: Conversation,
    selectedInboxIds: MutableState<Set<String>>,
    openConversation: MutableState<Conversation?>,
): (String) -> Unit = { _: String ->
    if (selectingInbox.value) {
        // Starts from the visible ids captured at build time rather than selectedInboxIds' current
        // value.
        selectedInboxIds.value = InboxOrganization.toggle(selectedVisibleIds, item.id)
    } else {
        openConversation.value = item
    }
}
