/*
 * Declines a join request in one of two ways: by the group's id through declineLinkRequest with no
 * user feedback, or by the request's own groupId through declineJoin, which then posts a
 * "declined" message and clears the busy flag.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.signalpilot.ChatGroup
import com.renvotro.midnightmessenger.signalpilot.JoinRequestEntry
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.R

/** Turns the waiting request away. */
internal suspend fun declineJoinRequest(
    context: Context,
    group: ChatGroup,
    request: JoinRequestEntry,
) {
    SignalMessaging.declineLinkRequest(context, group.id, request.accountId)
}

/**
 * Declines the request via [SignalMessaging.declineJoin] and reports
 * a "declined" message.
 */
internal suspend fun declineJoinRequest(
    context: Context,
    request: JoinRequestEntry,
    busy: MutableState<Boolean>,
) {
    SignalMessaging.declineJoin(
        context,
        request.groupId,
        request.accountId,
    )
    // Unlike the approve path, this message does not depend on what declineJoin returns.
    signalCommunitiesSectionTell(context, context.getString(R.string.comm_declined))
    // Cleared last, so the screen stays busy until both the decline and the message have run.
    busy.value = false
}
