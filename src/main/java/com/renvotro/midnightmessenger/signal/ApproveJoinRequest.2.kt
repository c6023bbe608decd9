package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.JoinRequestEntry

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
