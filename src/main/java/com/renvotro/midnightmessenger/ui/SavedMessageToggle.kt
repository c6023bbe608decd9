/*
 * Checkbox callback for a saved-message row. It ignores the checked flag and always passes the
 * row's ref to toggleSelection, so the selection set decides the result.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.data.SavedMessageItem
import com.renvotro.midnightmessenger.data.SavedMessageRef

internal class SavedMessageToggle(
    private val item: SavedMessageItem,
    private val selection: MutableState<Set<SavedMessageRef>>
) : (Boolean) -> Unit {

    override fun invoke(checked: Boolean) {
        selection.toggleSelection(item.ref)
    }
}
