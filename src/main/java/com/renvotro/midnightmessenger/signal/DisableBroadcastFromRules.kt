package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * The disable-broadcast submission. On success the broadcast flag is
 * cleared; on failure nothing changes and the error is shown.
 */
internal suspend fun disableBroadcastFromRules(
    context: Context,
    groupId: String,
    error: MutableState<String?>,
    broadcast: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    error.value =
        SignalMessaging.setBroadcast(context, groupId, false)
    // The flag turns off only when setBroadcast returns no error, so a failure keeps the previous
    // value.
    if (error.value == null) broadcast.value = false
    busy.value = false
}
