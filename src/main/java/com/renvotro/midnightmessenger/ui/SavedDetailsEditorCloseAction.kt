/*
 * A reusable function object holds the editor's close-related states and passes them to
 * closeEditor each time it is invoked.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.runtime.MutableState

import com.renvotro.midnightmessenger.data.SavedDetails

class SavedDetailsEditorCloseAction(
    private val onClose: () -> Unit, private val busy: MutableState<Boolean>,
    private val draft: MutableState<SavedDetails>, private val original: MutableState<SavedDetails>,
    private val discardReview: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() { closeEditor(onClose, busy, draft, original, discardReview) }
}
