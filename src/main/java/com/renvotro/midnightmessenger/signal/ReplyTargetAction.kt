package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.signalpilot.ChatEntry

/**
 * Reply action — replying cancels a pending edit (mutually exclusive
 * composer modes).
 */
class ReplyTargetAction(
    private val replyTo: MutableState<ChatEntry?>,
    private val editing: MutableState<ChatEntry?>,
) : (ChatEntry) -> Unit {
    override fun invoke(target: ChatEntry) {
        replyTo.value = target
        // Clearing edit keeps reply and edit exclusive; the draft text is left as is.
        editing.value = null
    }
}
