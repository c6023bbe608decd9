/*
 * Waits for a pending draft change and maps its result onto Compose state. An applied change keeps
 * its undo record and clears the review snapshot and notice. A changed draft sets its own error,
 * and any other outcome sets a discard-failed error.
 */
package com.renvotro.midnightmessenger

import android.content.Context

import androidx.compose.runtime.MutableState

import com.renvotro.midnightmessenger.data.DraftChange
import com.renvotro.midnightmessenger.data.DraftChangeResult
import com.renvotro.midnightmessenger.data.DraftUndo
import com.renvotro.midnightmessenger.data.TextDraftSnapshot

import kotlinx.coroutines.Deferred

internal suspend fun discardDraft(
    operation: Deferred<DraftChangeResult>,
    context: Context,
    draftUndo: MutableState<DraftUndo?>,
    draftReview: MutableState<TextDraftSnapshot?>,
    notice: MutableState<String?>,
    draftActionError: MutableState<String?>,
    draftActionBusy: MutableState<Boolean>
) {
    try {
        val result = operation.await()
        when (result.change) {
            DraftChange.APPLIED -> {
                draftUndo.value = result.undo
                draftReview.value = null
                notice.value = null
            }

            DraftChange.CHANGED -> {
                draftActionError.value = context.getString(R.string.main_draft_changed)
            }

            else -> draftActionError.value = context.getString(R.string.main_draft_discard_failed)
        }
    } finally {
        // This runs even if await throws or the coroutine is cancelled, so the busy flag never
        // stays set once the operation ends.
        draftActionBusy.value = false
    }
}
