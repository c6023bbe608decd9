/*
 * Closes the poll in entry through SignalMessaging.closePoll, keeps the error text it returns
 * (null when none), then clears the busy and confirmation flags.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.signalpilot.ChatEntry

// PollView's suspend closePoll call.
internal suspend fun pollCloseSubmit(
    context: Context,
    entry: ChatEntry,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    confirmClose: MutableState<Boolean>,
) {
    error.value = SignalMessaging.closePoll(context, entry)
    // Both flags are reset whether or not an error came back.
    busy.value = false
    confirmClose.value = false
}
