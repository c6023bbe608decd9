package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.R

/**
 * Sends interest and notes the relay's reply, or the sent / mutual message when there is none.
 */
internal suspend fun setInterestAndReport(
    context: Context,
    peerAccountId: String,
    note: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    val reply = SignalMessaging.setInterest(context, peerAccountId, true)
    // A non-null relay reply wins. Otherwise mutual interest is checked after setInterest returns,
    // and that picks the message.
    note.value = reply ?: context.getString(
        if (SignalMessaging.isMutualInterest(peerAccountId))
            R.string.prof_interest_mutual_now else R.string.prof_interest_sent,
    )
    busy.value = false
}
