/*
 * Sends one emoji reaction for an entry through SignalMessaging.react. A non-null result string is
 * stored in status, and null leaves status unchanged.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.signalpilot.ChatEntry

private class ViewerReactAction(
    private val context: Context,
    private val entry: ChatEntry,
    private val emoji: String,
    private val status: MutableState<String?>,
) {
    suspend fun invoke() {
        SignalMessaging.react(context, entry, emoji)?.let { result -> status.value = result }
    }
}
