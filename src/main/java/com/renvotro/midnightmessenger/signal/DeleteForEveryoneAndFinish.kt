package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.signalpilot.ChatEntry

/**
 * "Delete for everyone": send the remote-delete, clear the busy state, then either finish
 * the sheet on success or surface the error and report that the sheet should stay open.
 *
 * [onDone]'s boolean is `finish` per the [deleteForMeAndFinish] convention; [onError] is only
 * called on failure.
 */
internal suspend fun deleteForEveryoneAndFinish(
    context: Context,
    entry: ChatEntry,
    busy: MutableState<Boolean>,
    onDone: (finish: Boolean) -> Unit,
    onError: (message: String) -> Unit,
) {
    val err = SignalMessaging.deleteForEveryone(context, entry)
    // busy is cleared on both paths, before either callback runs.
    busy.value = false
    if (err == null) onDone(true) else {
        // onError runs before onDone(false), so the message is already set when the caller learns
        // the sheet stays open.
        onError(err)
        onDone(false)
    }
}
