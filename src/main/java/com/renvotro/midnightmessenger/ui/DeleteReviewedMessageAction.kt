/*
 * Runs a single-message delete as a suspend action and shows its outcome as a notice in Compose
 * state. Success closes the deletion review. A failure keeps the review open and shows an error
 * notice. Both paths, and cancellation too, end with actionBusy set to false.
 */
package com.renvotro.midnightmessenger.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.data.AndroidMessageLifecycle
import com.renvotro.midnightmessenger.data.DisplayMessage
import com.renvotro.midnightmessenger.data.MessageRemovalResult
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.CancellationException

// 一件削除。AndroidMessageLifecycle.delete の結果を notice に反映する。
// CancellationException はそのまま再送出し、どの経路でも actionBusy=false に戻す。
private class DeleteReviewedMessageAction(
  private val context: Context?,
  private val conversationId: String,
  private val message: DisplayMessage,
  private val strings: Context,
  private val actionNotice: MutableState<String>,
  private val deletionReview: MutableState<DisplayMessage?>,
  private val actionBusy: MutableState<Boolean>,
) {
  suspend operator fun invoke(scope: CoroutineScope) {
    try {
      val result =
        AndroidMessageLifecycle.delete(context!!, conversationId, message).await()
      val text =
        when (result) {
          // This when has no else branch and covers each MessageRemovalResult value, so adding a
          // new value will not compile until it gets a string.
          MessageRemovalResult.REMOVED -> strings.getString(R.string.main_history_deleted)
          MessageRemovalResult.PENDING -> strings.getString(R.string.main_history_removed_pending)
          MessageRemovalResult.CHANGED -> strings.getString(R.string.main_history_changed_review)
        }
      actionNotice.value = text
      deletionReview.value = null
    } catch (cancellation: CancellationException) {
      throw cancellation
    } catch (exception: Exception) {
      // deletionReview is not touched here, so the reviewed message stays shown.
      actionNotice.value = strings.getString(R.string.main_history_delete_failed)
    } finally {
      actionBusy.value = false
    }
  }
}
