/*
 * A function object for a selection gesture turns selection mode on and then passes this item's
 * ref and the shared selection set to toggleSelection.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.runtime.MutableState

import com.renvotro.midnightmessenger.data.SavedMessageItem
import com.renvotro.midnightmessenger.data.SavedMessageRef

class SavedMessageSelectAction(
    private val item: SavedMessageItem, private val selecting: MutableState<Boolean>,
    private val selection: MutableState<Set<SavedMessageRef>>
) : () -> Unit {
    override fun invoke() { selecting.value = true; toggleSelection(selection, item.ref) }
}
