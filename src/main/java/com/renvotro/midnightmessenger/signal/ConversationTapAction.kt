/*
 * A tap handler that opens the captured conversation through onOpenText, but only while busyState
 * is false.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.model.Conversation

class ConversationTapAction(
    private val onOpenText: (Conversation) -> Unit,
    private val conversation: Conversation,
    private val busyState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (!busyState.value) {
          onOpenText(conversation)
        }
    }
}
