/*
 * Waits for a deferred draft save and sets an error message when it returns false; a true result
 * leaves the error state untouched.
 */
package com.renvotro.midnightmessenger

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Deferred

internal class DraftSaveAction(
    private val operation: Deferred<Boolean>,
    private val context: Context,
    private val draftActionError: MutableState<String?>,
    private val draftActionBusy: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        try {
            if (!operation.await()) {
                draftActionError.value = context.getString(R.string.main_draft_save_failed)
            }
        } finally {
            // Sits in finally so a throwing await still clears the busy flag.
            draftActionBusy.value = false
        }
    }
}
