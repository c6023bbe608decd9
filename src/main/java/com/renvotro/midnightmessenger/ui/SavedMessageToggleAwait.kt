/*
 * Awaits a save or remove of a saved message and sets the feedback text from the outcome, then
 * clears busy whether the await succeeded, failed or was cancelled.
 */
package com.renvotro.midnightmessenger.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.data.SavedChange

import kotlinx.coroutines.Deferred

suspend fun savedMessageToggleAwait(change: Deferred<SavedChange>, res: Context, feedback: MutableState<String?>, busy: MutableState<Boolean>) {
    try {
        // SAVED and REMOVED set feedback to null, and LIMIT formats its string with 500 as the
        // argument.
        feedback.value = when (change.await()) {
            SavedChange.SAVED, SavedChange.REMOVED -> null
            SavedChange.LIMIT -> res.getString(R.string.chat_saved_limit, 500)
            SavedChange.FAILED -> res.getString(R.string.chat_saved_change_failed)
        }
    } finally { busy.value = false }
}
