package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.signalpilot.ChatGroup
import com.renvotro.midnightmessenger.signalpilot.JoinRequestEntry
import com.renvotro.midnightmessenger.R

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

/**
 * Approves the request via [SignalMessaging.approveJoin] and reports
 * the returned error, or an "approved" message when there is none.
 */
internal suspend fun approveJoinRequest(
    context: Context,
    request: JoinRequestEntry,
    busy: MutableState<Boolean>,
) {
    val error =
        SignalMessaging.approveJoin(
            context,
            request.groupId,
            request.accountId,
        )
    // Exactly one message is told: the returned error text takes the place of the approved
    // message.
    signalCommunitiesSectionTell(
        context,
        error ?: context.getString(R.string.comm_approved),
    )
    // Cleared only after the message has been told.
    busy.value = false
}
