/*
 * Sets the chosen chat entry as the reply target and clears the edited entry, so the composer is
 * not replying and editing at once.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.signalpilot.ChatEntry

internal class ReplyToEntryAction(
    private val replyTo: MutableState<ChatEntry?>,
    private val editing: MutableState<ChatEntry?>,
) : (ChatEntry) -> Unit {
    override fun invoke(target: ChatEntry) {
        setReplyTo(replyTo, target)
        setEditing(editing, null)
    }
}
