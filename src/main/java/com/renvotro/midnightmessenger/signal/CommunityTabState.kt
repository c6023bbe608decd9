/*
 * Holds the community tab's search text and request flags as Compose state, so writes to them
 * trigger recomposition. The focus requester is a plain field, not state.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester

class CommunityTabState {
    var search by mutableStateOf("")
    var findRequested by mutableStateOf(false)
    var createRequested by mutableStateOf(false)
    var showWelcome by mutableStateOf(false)
    val searchFocus = FocusRequester()
}
