package com.renvotro.midnightmessenger

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.data.ArchiveBatchResult
import com.renvotro.midnightmessenger.model.Conversation
import java.util.concurrent.CancellationException

/** Runs an archive or restore batch for the confirmed chats, reports the
 * result in a snackbar and offers to undo it.
 *
 * If the batch itself fails, the busy flag is released and the failure flag
 * is set; a failure after the batch succeeded is reported as a failed undo.
 */
internal suspend fun archiveBatchAction(
    archiveBatch: suspend (Set<String>, Boolean) -> ArchiveBatchResult,
    confirmedIds: Set<String>,
    targetArchive: Boolean,
    strings: Context,
    snackbar: SnackbarHostState,
    undoArchiveBatch: suspend (ArchiveBatchResult) -> Int,
    reviewArchive: MutableState<List<Conversation>?>,
    selectedInboxIds: MutableState<Set<String>>,
    selectingInbox: MutableState<Boolean>,
    archiveBusy: MutableState<Boolean>,
    archiveFailed: MutableState<Boolean>
) {
    // Set only after the selection state is reset, so the catch can tell a failed batch from a
    // failed undo or snackbar.
    var succeeded = false
    try {
        val result = archiveBatch(confirmedIds, targetArchive)
        reviewArchive.value = null
        selectedInboxIds.value = emptySet()
        selectingInbox.value = false
        // Released before the snackbar because showSnackbar suspends until it is dismissed. The
        // finally block releases it only when the batch did not succeed.
        archiveBusy.value = false
        succeeded = true
        val noun = strings.resources.getQuantityString(
            if (targetArchive) R.plurals.main_batch_archived else R.plurals.main_batch_restored,
            result.changed.size,
            result.changed.size
        )
        val skippedText = if (result.skipped > 0) strings.getString(R.string.main_batch_skipped, result.skipped) else ""
        // No Undo action is offered when nothing changed.
        val snackbarResult = snackbar.showSnackbar(
            "$noun$skippedText",
            if (result.changed.isEmpty()) null else strings.getString(R.string.main_undo)
        )
        if (snackbarResult == SnackbarResult.ActionPerformed) {
            val undoneCount = undoArchiveBatch(result)
            // When fewer chats are undone than were changed, for example 2 of 5, the note that
            // newer ones were kept is appended.
            val partial = if (undoneCount < result.changed.size) {
                strings.getString(R.string.main_batch_newer_kept)
            } else {
                ""
            }
            snackbar.showSnackbar(
                strings.resources.getQuantityString(R.plurals.main_batch_undone, undoneCount, undoneCount) + partial
            )
        }
    } catch (cancelled: CancellationException) {
        // Rethrown so that cancellation ends the coroutine instead of being reported as a failure.
        throw cancelled
    } catch (_: Exception) {
        if (!succeeded) {
            // The batch itself failed.
            archiveFailed.value = true
        } else {
            snackbar.showSnackbar(strings.getString(R.string.main_batch_undo_failed))
        }
    } finally {
        if (!succeeded) archiveBusy.value = false
    }
}
