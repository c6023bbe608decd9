package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.RelayClient

/**
 * Submits a request to join the given [listing]. Blank note, answer and
 * code are sent as null. When no error comes back, [onDone] receives
 * the "instant join sent" or "request sent" message.
 */
internal suspend fun requestJoinFromDialog(
    context: Context,
    listing: RelayClient.CommunityListing,
    onDone: (String) -> Unit,
    instant: Boolean,
    note: MutableState<String>,
    answer: MutableState<String>,
    code: MutableState<String>,
    age: MutableState<Boolean>,
    area: MutableState<Boolean>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // Note and answer are trimmed, but the code is sent as typed. A code of only spaces is
    // therefore sent, not null.
    error.value =
        SignalMessaging.requestToJoin(
            context,
            listing,
            note.value.trim().takeIf { it.isNotEmpty() },
            answer.value.trim().takeIf { it.isNotEmpty() },
            code.value.takeIf { it.isNotEmpty() },
            age.value,
            area.value,
        )
    // Cleared before onDone runs, whatever the outcome.
    busy.value = false
    // A null result from requestToJoin counts as success. On failure onDone is never called.
    if (error.value == null) {
        onDone(
            if (instant) {
                context.getString(R.string.comm_join_sent_instant)
            } else {
                context.getString(R.string.comm_join_sent_request)
            },
        )
    }
}
