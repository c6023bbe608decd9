/*
 * Looks up the Signal contact behind a user link and, if it is reachable, clears the main screen's
 * overlays and drafts, then switches to the messages tab with that contact as the open peer. If no
 * contact is found, or the contact's chat is locked while the locked-chats session is not
 * unlocked, it shows a snackbar notice and returns without touching any state.
 */
package com.renvotro.midnightmessenger

import android.content.Context

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.renvotro.midnightmessenger.data.LockedChatsSession
import com.renvotro.midnightmessenger.data.LockedChatsState
import com.renvotro.midnightmessenger.model.Conversation
import com.renvotro.midnightmessenger.signal.SignalMessaging
import com.renvotro.midnightmessenger.signal.WebLinks
import com.renvotro.midnightmessenger.ui.MessageDraftOffer

import kotlinx.coroutines.CoroutineScope

/** Open a web link that points at a Signal user. */
suspend fun openWebLink(
    webLinkContext: Context?,
    target: WebLinks.Target,
    linkWords: Context,
    lockedChats: LockedChatsState,
    appScope: CoroutineScope,
    snackbar: SnackbarHostState,
    pendingForward: MutableState<MessageDraftOffer?>,
    showSavedMessages: MutableState<Boolean>,
    externalDraft: MutableState<Pair<String, MessageDraftOffer?>?>,
    openConversation: MutableState<Conversation?>,
    showStartChat: MutableState<Boolean>,
    showNewMessage: MutableState<Boolean>,
    onInboxSearchChanged: (String) -> Unit,
    inboxFocus: FocusManager,
    inboxKeyboard: SoftwareKeyboardController?,
    showInboxSearch: MutableState<Boolean>,
    inboxSearchFocusToken: MutableIntState,
    selected: MutableState<String>,
    openSignalPeer: MutableState<String?>
) {
    val contact = SignalMessaging.findContact(webLinkContext!!, (target as WebLinks.Target.User).username)
    if (contact == null) {
        // The messaging layer's last reported problem is shown first; the generic no-one-found
        // text with the username is used only when there is none.
        notice(appScope, snackbar,
            SignalMessaging.lastProblem()
                ?: linkWords.getString(R.string.main_link_no_one, target.username))
        return
    }
    // A null unlock value counts as locked, because only an explicit true lets a locked chat
    // through.
    if (contact.accountId in lockedChats.ids && LockedChatsSession.unlocked.value != true) {
        notice(appScope, snackbar, linkWords.getString(R.string.main_link_chat_locked))
        return
    }
    // Every competing forward, draft, conversation and dialog is cleared before the tab changes,
    // so none of them stays open over the peer chat.
    pendingForward.value = null
    showSavedMessages.value = false
    externalDraft.value = null
    openConversation.value = null
    showStartChat.value = false
    showNewMessage.value = false
    closeInboxSearch(
        onInboxSearchChanged, inboxFocus, inboxKeyboard,
        showInboxSearch, inboxSearchFocusToken
    )
    selected.value = "messages"
    // Set last, once the tab and overlays are settled; it holds the contact's account id, not the
    // username.
    openSignalPeer.value = contact.accountId
}
