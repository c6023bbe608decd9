/*
 * Renders one inbox row in a lazy list. It looks up the conversation's chat options, derives the
 * pinned, muted, retention and draft values, and builds tap and long-press handlers that either
 * toggle the row in the shared selection set or set the caller's open or manage state. All changes
 * go through the MutableState holders passed in, so the caller owns selection and navigation
 * state.
 */
package com.renvotro.midnightmessenger

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.renvotro.midnightmessenger.data.ChatOptions
import com.renvotro.midnightmessenger.data.ChatOptionsState
import com.renvotro.midnightmessenger.data.DraftPresence
import com.renvotro.midnightmessenger.model.Conversation
import com.renvotro.midnightmessenger.ui.MessageDivider

/** One inbox row, followed by a divider unless it is the last visible conversation. */
@Composable
internal fun LazyItemScope.ConversationItemContent(
    items: List<Conversation>,
    index: Int,
    reducedMotion: Boolean,
    optionsDelegate: State<ChatOptionsState>,
    optionTime: Long,
    allDraftPresence: Map<String, DraftPresence>,
    selectedVisibleIds: Set<String>,
    visibleConversations: List<Conversation>,
    selectingInboxDelegate: MutableState<Boolean>,
    selectedInboxIdsDelegate: MutableState<Set<String>>,
    manageConversationDelegate: MutableState<Conversation?>,
    openConversationDelegate: MutableState<Conversation?>,
) {
    val conversation = items[index]
    // A conversation with no stored entry gets default ChatOptions.
    val options = optionsDelegate.value.entries[conversation.id]
        ?: ChatOptions()
    // With reduced motion the row skips animateItem, so list changes appear without placement
    // animation.
    val rowModifier: Modifier = if (reducedMotion) {
        Modifier
    } else {
        Modifier.animateItem()
    }
    Column(modifier = rowModifier) {
        val pinned = options.pinned
        // Mute is evaluated against the caller's optionTime rather than read as a stored flag.
        val muted = options.isMuted(optionTime)
        val privateRetentionCode = options.privateRetentionCode
        val draftPresence = allDraftPresence[conversation.id]
        // The value is null outside selection mode, and otherwise says whether this row's id is
        // among the selected visible ids.
        val selectionMode = if (selectingInboxDelegate.value) {
            if (selectedVisibleIds.contains(conversation.id)) {
                true
            } else {
                false
            }
        } else {
            null
        }
        // While selecting, a long press toggles the row; otherwise it opens the conversation's management.
        val onSelectionToggle: () -> Unit = remember(selectedVisibleIds, conversation) {
            {
                // The mode flag is read when the lambda runs, so a remembered handler still
                // follows the current mode.
                if (selectingInboxDelegate.value) {
                    val ids = selectedInboxIdsDelegate.value
                    // Membership is tested against the remembered selectedVisibleIds, but the
                    // change applies to the full selected set, so hidden rows stay selected. For
                    // example, with ids {a, b} and visible {a}, toggling a gives {b}.
                    selectedInboxIdsDelegate.value =
                        if (conversation.id in selectedVisibleIds) ids - conversation.id else ids + conversation.id
                } else {
                    manageConversationDelegate.value = conversation
                }
            }
        }
        // While selecting, a tap toggles the row; otherwise it opens the conversation.
        val onSelectConversationItem: (Conversation) -> Unit = remember(selectedVisibleIds, conversation) {
            { _: Conversation ->
                if (selectingInboxDelegate.value) {
                    val ids = selectedInboxIdsDelegate.value
                    // This is the same toggle as the long-press handler, so tap and long press
                    // behave alike while selecting.
                    selectedInboxIdsDelegate.value =
                        if (conversation.id in selectedVisibleIds) ids - conversation.id else ids + conversation.id
                } else {
                    openConversationDelegate.value = conversation
                }
            }
        }
        ConversationRow(
            conversation = conversation,
            pinned = pinned,
            muted = muted,
            privateRetentionCode = privateRetentionCode,
            draftPresence = draftPresence,
            selectionMode = selectionMode,
            onSelectionToggle = onSelectionToggle,
            onSelectConversation = onSelectConversationItem,
        )
        // The index is compared with visibleConversations, not items. With 3 visible rows,
        // lastIndex is 2, so dividers follow only rows 0 and 1.
        if (index < visibleConversations.lastIndex) {
            MessageDivider(
                modifier = Modifier.padding(start = 80.dp, end = 20.dp),
            )
        }
    }
}
