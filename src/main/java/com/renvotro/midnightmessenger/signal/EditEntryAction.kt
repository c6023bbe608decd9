/*
 * Puts the composer into edit mode for a chosen chat entry: the entry becomes the edited one, any
 * reply target is cleared, and its text is loaded into the draft field.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.renvotro.midnightmessenger.signalpilot.ChatEntry

private class EditEntryAction(
    private val editing: MutableState<ChatEntry?>,
    private val replyTo: MutableState<ChatEntry?>,
    private val draftField: MutableState<TextFieldValue>,
) : (ChatEntry) -> Unit {
    override fun invoke(target: ChatEntry) {
        setEditing(editing, target)
        setReplyTo(replyTo, null)
        // A null entry text gives an empty draft.
        setDraft(draftField, target.text ?: "")
    }
}
