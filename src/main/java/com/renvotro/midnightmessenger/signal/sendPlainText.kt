/*
 * Sends a text with no timer and, only when the send reports no error, empties the draft and runs
 * the shared post-send step.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

/** Non-timed send; clears the draft on success and returns the error, or null. */
@Suppress("LongParameterList")
internal suspend fun sendPlainText(
    context: Context,
    peerAccountId: String,
    text: String,
    draftField: MutableState<TextFieldValue>,
    isSelf: Boolean,
    quietNote: MutableState<Boolean>,
): String? {
    val result = SignalMessaging.sendText(
        context, peerAccountId, text,
        disappearKeep = true,
    )
    // On an error the draft keeps its text and the error string goes back to the caller.
    if (result == null) {
        setDraft(draftField, "")
        afterSend(peerAccountId, isSelf, quietNote, null, false)
    }
    return result
}
