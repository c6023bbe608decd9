package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * The enable-broadcast submission. On success the broadcast flag is
 * set; on failure nothing changes and the error is shown.
 */
internal suspend fun enableBroadcastFromRules(
    context: Context,
    groupId: String,
    error: MutableState<String?>,
    broadcast: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    error.value =
        SignalMessaging.setBroadcast(context, groupId, true)
    // The flag turns on only when setBroadcast returns no error, so a failure keeps the previous
    // value.
    if (error.value == null) broadcast.value = true
    busy.value = false
}
