/*
 * Awaits a pending saved-message removal and reports it with snackbars. A null result shows a
 * failure message and keeps the selection. Otherwise the selection is cleared and selection mode
 * ends. A non-empty removal then gets a long snackbar whose undo action asks the repository to
 * restore it, reporting saved, limit or other outcomes.
 */
package com.renvotro.midnightmessenger.ui

import android.content.Context
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.data.SavedChange
import com.renvotro.midnightmessenger.data.SavedMessageRef
import com.renvotro.midnightmessenger.data.SavedMessagesRepository
import com.renvotro.midnightmessenger.data.SavedRemoval
import kotlinx.coroutines.Deferred

internal suspend fun SnackbarHostState.undoRemoval(
    result: Deferred<SavedRemoval?>,
    res: Context,
    repository: SavedMessagesRepository,
    removalReview: MutableState<Set<SavedMessageRef>?>,
    selection: MutableState<Set<SavedMessageRef>>,
    selecting: MutableState<Boolean>,
    removing: MutableState<Boolean>
) {
    try {
        val removal = result.await()
        // The review set is cleared on both the failure path and the success path.
        removalReview.value = null
        if (removal == null) {
            showSnackbar(
                res.getString(R.string.chat_saved_remove_failed)
            )
            return
        }

        selection.value = emptySet()
        selecting.value = false
        // An empty removal has nothing to undo, so no snackbar is shown.
        if (removal.removed.entries.isEmpty()) {
            return
        }

        val outcome = showSnackbar(
            message = res.resources.getQuantityString(
                R.plurals.chat_saved_removed_count,
                removal.removed.entries.size,
                removal.removed.entries.size
            ),
            actionLabel = res.getString(R.string.chat_saved_undo),
            duration = SnackbarDuration.Long
        )
        // showSnackbar suspends until the snackbar closes; any result other than ActionPerformed,
        // such as a timeout, skips the restore.
        if (outcome == SnackbarResult.ActionPerformed) {
            when (repository.restore(removal).await()) {
                SavedChange.SAVED -> showSnackbar(
                    res.getString(R.string.chat_saved_restored)
                )

                SavedChange.LIMIT -> showSnackbar(
                    res.getString(R.string.chat_saved_undo_limit, 500)
                )

                else -> showSnackbar(
                    res.getString(R.string.chat_saved_undo_failed)
                )
            }
        }
    } finally {
        // This runs on every exit, including cancellation or a throwing await, so removing is not
        // left true.
        removing.value = false
    }
}
