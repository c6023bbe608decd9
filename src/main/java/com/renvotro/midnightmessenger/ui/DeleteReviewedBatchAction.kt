/*
 * Runs a batch delete of reviewed messages as a one-shot suspend action and pushes the outcome
 * into Compose state. It sets a notice string, clears the selection and the review, turns
 * selection mode off and resets the busy flag.
 */
package com.renvotro.midnightmessenger.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.data.AndroidMessageLifecycle
import com.renvotro.midnightmessenger.data.DisplayMessage
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.CancellationException

// 一括削除。AndroidMessageLifecycle.deleteBatch の結果を notice に反映し、選択状態を解除する。
// CancellationException はそのまま再送出し、どの経路でも actionBusy=false に戻す。
private class DeleteReviewedBatchAction(
  private val context: Context?,
  private val conversationId: String,
  private val messages: List<DisplayMessage>,
  private val strings: Context,
  private val actionNotice: MutableState<String>,
  private val selectedIds: MutableState<List<DisplayMessage>>,
  private val batchReview: MutableState<List<DisplayMessage>?>,
  private val historySelecting: MutableState<Boolean>,
  private val actionBusy: MutableState<Boolean>,
) {
  /**
   * Awaits the batch deletion, then picks one notice. Success and ordinary failure both leave the
   * selection empty and selection mode off. Cancellation skips those updates but still clears
   * actionBusy in finally.
   */
  suspend operator fun invoke(scope: CoroutineScope) {
    try {
      val result =
        AndroidMessageLifecycle.deleteBatch(context!!, conversationId, messages).await()
      actionNotice.value =
        when {
          // The checks run in order, so any changed message wins over the pending and removed
          // counts. For example, changed=0 and pending=2 shows the pending plural for 2.
          result.changed > 0 -> strings.getString(R.string.main_history_selection_changed)
          result.pending > 0 ->
            strings.resources.getQuantityString(
              R.plurals.main_history_batch_pending,
              result.pending,
              result.pending,
            )
          else ->
            strings.resources.getQuantityString(
              R.plurals.main_history_batch_deleted,
              result.removed,
              result.removed,
            )
        }
      selectedIds.value = emptyList()
      batchReview.value = null
      historySelecting.value = false
    } catch (cancellation: CancellationException) {
      throw cancellation
    } catch (exception: Exception) {
      actionNotice.value = strings.getString(R.string.main_history_batch_failed)
      batchReview.value = null
      selectedIds.value = emptyList()
      historySelecting.value = false
    } finally {
      actionBusy.value = false
    }
  }
}
