package com.renvotro.midnightmessenger

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.model.Conversation
import com.renvotro.midnightmessenger.ui.MessageDraftOffer
import java.util.concurrent.CancellationException

/** Resolves an SMS thread to a conversation and opens it, carrying any
 * offered draft along; shows a snackbar when the thread can't be resolved.
 */
internal suspend fun openSmsThread(
    resolveSmsConversation: suspend (Long) -> Conversation?,
    threadId: Long,
    offered: MessageDraftOffer?,
    snackbar: SnackbarHostState,
    strings: Context,
    externalDraft: MutableState<Pair<String, MessageDraftOffer?>?>,
    selected: MutableState<String>,
    openConversation: MutableState<Conversation?>
) {
    // Any failure to resolve is treated like an unknown thread.
    val conversation = try {
        resolveSmsConversation(threadId)
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown rather than turned into the not-found snackbar.
        throw cancelled
    } catch (_: Exception) {
        null
    }
    if (conversation != null) {
        // A null offer clears any earlier draft. The draft is keyed by conversation id and set
        // before the chat opens.
        externalDraft.value = offered?.let { conversation.id to it }
        selected.value = "messages"
        openConversation.value = conversation
    } else {
        snackbar.showSnackbar(strings.getString(R.string.main_open_chat_bookmark_kept))
    }
}
