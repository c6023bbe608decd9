/*
 * Saves the conversation's draft at once and queues it as MMS only if the save succeeds and the
 * stored text still equals the reviewed text. Otherwise it stops preparing and shows a
 * needs-review notice.
 */
package com.renvotro.midnightmessenger

import android.content.Context

import androidx.compose.runtime.MutableState

import com.renvotro.midnightmessenger.carrier.MmsDraft
import com.renvotro.midnightmessenger.data.ChatDrafts
import com.renvotro.midnightmessenger.model.Conversation

internal suspend fun saveAndQueueDraft(
    drafts: ChatDrafts,
    conversation: Conversation,
    reviewed: MmsDraft,
    context: Context,
    onQueueMms: (Conversation, String, Int, List<String>, (String) -> Unit) -> Unit,
    preparing: MutableState<Boolean>,
    notice: MutableState<String?>,
    showDetails: MutableState<Boolean>
) {
    // A null reviewed text counts as empty, so it matches an empty stored draft.
    if (drafts.saveNow(conversation.id).await() && drafts.snapshot(
            conversation.id
        )?.text == reviewed.text.orEmpty()
    ) {
        // When the callback runs, it clears preparing, shows the returned message and hides the
        // details.
        onQueueMms(
            conversation,
            reviewed.text.orEmpty(),
            reviewed.subscriptionId,
            reviewed.attachmentIds
        ) { message -> preparing.value = false; notice.value = message; showDetails.value = false }
    } else {
        preparing.value = false
        notice.value = context.getString(R.string.main_draft_needs_review)
    }
}
