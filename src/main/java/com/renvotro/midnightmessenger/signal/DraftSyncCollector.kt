/*
 * Applies draft sync updates for this conversation to the compose screen's state. Updates for
 * other chats are ignored, and so is every update while a message is being edited. Otherwise the
 * draft text, caret and reply target are replaced, and a note can be shown that clears itself
 * after ten seconds.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.renvotro.midnightmessenger.signalpilot.ChatEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class DraftSyncCollector(
    private val peerAccountId: String,
    private val scope: CoroutineScope,
    private val editingState: MutableState<ChatEntry?>,
    private val draftFieldState: MutableState<TextFieldValue>,
    private val replyToState: MutableState<ChatEntry?>,
    private val draftNoteState: MutableState<ChatDraftSync.Update?>,
) : FlowCollector<ChatDraftSync.Update> {
    override suspend fun emit(update: ChatDraftSync.Update) {
        if (update.chat != peerAccountId) return
        // Don't stomp an in-progress edit with a draft pull.
        if (editingState.value != null) return
        // With no cursor the caret goes to the end of the text; an out-of-range cursor is clamped,
        // so cursor 9 on a 5-character draft becomes 5.
        draftFieldState.value = TextFieldValue(
            text = update.draft.text,
            selection = TextRange(
                (update.draft.cursor ?: update.draft.text.length)
                    .coerceIn(0, update.draft.text.length))
        )
        // Picks the newest message in the conversation with a matching at; a null replyAt or no
        // match clears the reply.
        replyToState.value = update.draft.replyAt?.let { at ->
            SignalMessaging.conversation(peerAccountId)
                .lastOrNull { it.at == at && it.isMessage }
        }
        if (update.note) {
            draftNoteState.value = update
            scope.launch {
                delay(10_000)
                // The identity check stops an older update's timer from clearing a newer note.
                if (draftNoteState.value === update) draftNoteState.value = null
            }
        }
    }
}
