package com.renvotro.midnightmessenger

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

/** Action that closes the inbox search. */
fun closeInboxSearchAction(
    onInboxSearchChanged: (String) -> Unit,
    inboxFocus: FocusManager,
    inboxKeyboard: SoftwareKeyboardController?,
    showInboxSearch: MutableState<Boolean>,
    inboxSearchFocusToken: MutableIntState,
): () -> Unit = {
    closeInboxSearch(
        onInboxSearchChanged = onInboxSearchChanged,
        inboxFocus = inboxFocus,
        inboxKeyboard = inboxKeyboard,
        showInboxSearch = showInboxSearch,
        inboxSearchFocusToken = inboxSearchFocusToken,
    )
}
