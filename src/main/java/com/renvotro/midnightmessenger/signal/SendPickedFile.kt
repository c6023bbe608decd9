package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.renvotro.midnightmessenger.R

/** Hold the ready file on the undo-send timer, then send it (or abort cleanly). */
internal suspend fun sendPickedFile(
    context: Context,
    conversationKey: String,
    media: PreparedMedia,
    caption: String?,
    groupId: String,
    draftField: MutableState<TextFieldValue>,
    error: MutableState<String?>,
) {
    // The send block runs after the undo delay, so it captures the application context, falling
    // back to context only when that is null.
    val app = context.applicationContext ?: context
    // Label precedence is the file name, then a type label from the MIME type, then the generic
    // string.
    val label = media.name
        ?: FileViewerRules.typeLabel(media.mime)
        ?: app.getString(R.string.file_generic)
    when (val outcome = UndoSend.hold(conversationKey, label) {
        SignalGroupFileSend(app, groupId, media, caption)()
    }) {
        UndoSend.Outcome.Undone -> caption?.let {
            draftField.setDraft(UndoSendRules.restoredDraft(it, draftField.value.text))
        }
        is UndoSend.Outcome.Sent -> {
            // A successful send clears any earlier error.
            error.value = outcome.error
            // A failed send puts the caption back so it isn't lost with the attachment.
            if (outcome.error != null && caption != null) {
                draftField.setDraft(
                    UndoSendRules.restoredDraft(caption, draftField.value.text),
                )
            }
        }
    }
}
