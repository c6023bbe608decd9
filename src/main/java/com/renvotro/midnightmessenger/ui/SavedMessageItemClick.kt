/*
 * Click handler for a saved-message row. In selection mode it passes the row's ref to
 * toggleSelection; otherwise it stores that ref as the selected one.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.data.SavedMessageItem
import com.renvotro.midnightmessenger.data.SavedMessageRef

internal class SavedMessageItemClick(
    private val item: SavedMessageItem,
    private val selecting: MutableState<Boolean>,
    private val selection: MutableState<Set<SavedMessageRef>>,
    private val selectedRef: MutableState<SavedMessageRef?>
) : () -> Unit {

    override fun invoke() {
        if (selecting.value) {
            selection.toggleSelection(item.ref)
            // Returning here stops a click in selection mode from also setting selectedRef.
            return
        }
        selectedRef.value = item.ref
    }
}
