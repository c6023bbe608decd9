/*
 * Withdraws interest in a peer, then writes the result note and clears the busy flag.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.R

internal suspend fun withdrawInterestAndReport(
    context: Context,
    peerAccountId: String,
    note: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // If the reply is null, the note falls back to the withdrawn string.
    note.value = SignalMessaging.setInterest(context, peerAccountId, false)
        ?: context.getString(R.string.prof_withdrawn)
    busy.value = false
}
