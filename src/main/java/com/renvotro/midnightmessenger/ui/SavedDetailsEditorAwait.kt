/*
 * Awaits a saved-details edit and turns its outcome into editor state. UPDATED closes the editor,
 * and every other outcome keeps the editor open with an error string.
 */
package com.renvotro.midnightmessenger.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.data.SavedEdit

import kotlinx.coroutines.Deferred

suspend fun savedDetailsEditorAwait(
    operation: Deferred<SavedEdit>, onClose: () -> Unit, res: Context,
    conflict: MutableState<Boolean>, error: MutableState<String?>, busy: MutableState<Boolean>
) {
    // The finally block clears busy even when await throws or the coroutine is cancelled.
    try {
        // Only CONFLICT also sets the conflict flag, and UPDATED leaves error untouched.
        when (operation.await()) { SavedEdit.UPDATED -> onClose(); SavedEdit.CONFLICT -> { conflict.value = true; error.value = res.getString(R.string.chat_saved_conflict) }; SavedEdit.MISSING -> error.value = res.getString(R.string.chat_saved_missing); SavedEdit.FAILED -> error.value = res.getString(R.string.chat_saved_edit_failed) }
    } finally { busy.value = false }
}
