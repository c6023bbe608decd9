package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.renvotro.midnightmessenger.signalpilot.ChatEntry

/**
 * Edit action — edit cancels a pending reply and seeds the draft with the
 * message's current text.
 */
class EditTargetAction(
    private val editing: MutableState<ChatEntry?>,
    private val replyTo: MutableState<ChatEntry?>,
    private val draftField: MutableState<TextFieldValue>,
) : (ChatEntry) -> Unit {
    override fun invoke(target: ChatEntry) {
        editing.value = target
        // Clear reply so only one composer mode is active.
        replyTo.value = null
        // A message with null text seeds an empty draft.
        val seed = target.text ?: ""
        setDraft(draftField, seed)
    }
}
