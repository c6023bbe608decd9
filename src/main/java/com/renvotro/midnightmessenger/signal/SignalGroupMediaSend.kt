package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Sends a prepared media clip to a group and resets the sending indicator. */
private class SignalGroupMediaSend(
    val context: Context,
    val groupId: String,
    val clip: PreparedMedia,
    val error: MutableState<String?>,
    val sending: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Caption is always null here. The result replaces any earlier error, including with null.
        error.value = SignalMessaging.sendGroupMedia(context = context, groupId = groupId, media = clip, caption = null)
        // Runs after the send returns, whatever it reported.
        sending.value = false
    }
}
