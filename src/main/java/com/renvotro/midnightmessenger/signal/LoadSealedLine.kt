package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.signalpilot.ChatGroup

// Loads the group's sealed receipt line into the state.
private suspend fun loadSealedLine(
    group: ChatGroup,
    sealedLine: MutableState<Triple<String, String, Boolean>?>,
) {
    // Replaces any earlier line with whatever the call returns.
    sealedLine.value = SignalMessaging.sealedGroupReceipt(group.id)
}
