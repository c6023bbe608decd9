/*
 * Finishes a pending draft restore by waiting for the deferred result and turning its change kind
 * into Compose state: it clears the undo token and sets a notice or a reuse offer, and it clears
 * the busy flag afterwards in every case.
 */
package com.renvotro.midnightmessenger

import android.content.Context

import androidx.compose.runtime.MutableState

import com.renvotro.midnightmessenger.data.DraftChange
import com.renvotro.midnightmessenger.data.DraftChangeResult
import com.renvotro.midnightmessenger.data.DraftUndo
import com.renvotro.midnightmessenger.ui.DraftReviewReason
import com.renvotro.midnightmessenger.ui.MessageDraftOffer

import kotlinx.coroutines.Deferred

internal class DraftRestoreAction(
    private val operation: Deferred<DraftChangeResult>,
    private val context: Context,
    private val token: DraftUndo,
    private val draftUndo: MutableState<DraftUndo?>,
    private val notice: MutableState<String?>,
    private val reuseText: MutableState<MessageDraftOffer?>,
    private val draftActionBusy: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        try {
            // A change other than APPLIED or CHANGED counts as a failure, and draftUndo then stays
            // set.
            when (operation.await().change) {
                DraftChange.APPLIED -> {
                    draftUndo.value = null
                    notice.value = context.getString(R.string.main_draft_restored)
                }
                DraftChange.CHANGED -> {
                    draftUndo.value = null
                    // Offers the undo token's text for reuse, tagged with the draft-restore
                    // reason, instead of showing a notice.
                    reuseText.value = MessageDraftOffer(
                        token.text,
                        DraftReviewReason.DRAFT_RESTORE,
                    )
                }
                else -> notice.value = context.getString(R.string.main_draft_restore_failed)
            }
        } finally {
            // Runs even when await throws, so the busy flag is reset before the exception
            // propagates.
            draftActionBusy.value = false
        }
    }
}
