package com.renvotro.midnightmessenger.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.signal.SignalMessaging

/** Send the next queued message for [peerAccountId] directly, then clear the busy flag. */
internal suspend fun sendNextDirectlyForWaitingBanner(context: Context, peerAccountId: String, busy: MutableState<Boolean>) {
    SignalMessaging.sendNextDirectly(context, peerAccountId)
    // Cleared only after sendNextDirectly returns normally, so the banner stays busy while
    // sending.
    busy.value = false
}
