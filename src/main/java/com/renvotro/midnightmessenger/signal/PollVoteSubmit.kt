/*
 * Sends the chosen option indices for the poll in entry through SignalMessaging.votePoll, stores
 * the error it returns and clears busy.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.signalpilot.ChatEntry

// PollView's suspend votePoll call.
internal suspend fun pollVoteSubmit(
    context: Context,
    entry: ChatEntry,
    next: List<Int>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // Converting next to a set means a repeated index is sent once.
    error.value = SignalMessaging.votePoll(context, entry, next.toSet())
    busy.value = false
}
