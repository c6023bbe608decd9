package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.signalpilot.ChatGroup
import com.renvotro.midnightmessenger.signalpilot.JoinRequestEntry

/** Approves the waiting request; any failure text lands in the note. */
private suspend fun approveJoinRequest(
    context: Context,
    group: ChatGroup,
    request: JoinRequestEntry,
    note: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // A null result means success and clears any earlier failure text; busy is reset either way.
    val failure = SignalMessaging.approveLinkRequest(context, group.id, request.accountId)
    note.value = failure
    busy.value = false
}
