package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.signalpilot.ChatEntry

/**
 * "Delete for me": remove the message locally, then tell the caller to finish the sheet.
 * [onDone] always ends with true (close the sheet); no failure is surfaced on this path.
 */
internal suspend fun deleteForMeAndFinish(
    context: Context,
    entry: ChatEntry,
    onDone: (finish: Boolean) -> Unit,
) {
    // onDone(true) runs only after deleteForMe returns; if it throws, the sheet is not finished.
    SignalMessaging.deleteForMe(context, entry)
    onDone(true)
}
