/*
 * Sends a prepared picked file through UndoSend.hold, labelled with its name, else a label derived
 * from its MIME type, else a generic string. An undone send, or a completed send that reports an
 * error, merges the caption back into the current draft through UndoSendRules.restoredDraft, with
 * the caret at the end. A completed send first copies its error into the error state, which clears
 * it when there is none. It then calls afterSend before any draft is restored.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.renvotro.midnightmessenger.R

internal class PickedFileSend(
    private val context: Context,
    private val peerAccountId: String,
    private val media: PreparedMedia,
    private val caption: String?,
    private val draftFieldState: MutableState<TextFieldValue>,
    private val errorState: MutableState<String?>,
    private val isSelf: Boolean,
    private val quietNoteState: MutableState<Boolean>,
) {
    suspend fun run() {
        // The application context is preferred and the given context is the fallback.
        val app = context.applicationContext ?: context
        val name = media.name
            ?: FileViewerRules.typeLabel(media.mime)
            ?: app.getString(R.string.file_generic)
        // The caption rides along and is restored as the draft if the send is
        // undone or fails.
        when (val outcome = UndoSend.hold(peerAccountId, name, send = {
            sendPickedFile(app, peerAccountId, media, caption)
        })) {
            UndoSend.Outcome.Undone -> {
                val pending = caption
                if (pending != null) {
                    val current = draftFieldState.value
                    val restored = UndoSendRules.restoredDraft(pending, current.text)
                    // The caret is set to the end of the merged text, so a 12-character result
                    // gives TextRange(12).
                    draftFieldState.value = TextFieldValue(
                        restored, TextRange(restored.length),
                    )
                }
            }
            is UndoSend.Outcome.Sent -> {
                errorState.value = outcome.error
                // afterSend receives the error as well, so it also runs for failed sends.
                afterSend(peerAccountId, isSelf, quietNoteState, outcome.error, false)
                if (outcome.error != null) {
                    val pending = caption
                    if (pending != null) {
                        val current = draftFieldState.value
                        val restored = UndoSendRules.restoredDraft(pending, current.text)
                        draftFieldState.value = TextFieldValue(
                            restored, TextRange(restored.length),
                        )
                    }
                }
            }
        }
    }
}
