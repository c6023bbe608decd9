package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.signalpilot.ChatGroup
import com.renvotro.midnightmessenger.signalpilot.JoinRequestEntry

/** Turns the waiting request away. */
private suspend fun declineJoinRequest(
    context: Context,
    group: ChatGroup,
    request: JoinRequestEntry,
) {
    // Unlike approval, this sets no note and no busy flag.
    SignalMessaging.declineLinkRequest(context, group.id, request.accountId)
}
