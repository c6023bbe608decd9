/*
 * Each emitted row list becomes the visible rows. The collector also records the entries those
 * rows correspond to and ends the loading state.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.renvotro.midnightmessenger.data.SavedMessageItem
import com.renvotro.midnightmessenger.data.SavedMessageRef
import com.renvotro.midnightmessenger.data.SavedMessagesState

import kotlinx.coroutines.flow.FlowCollector

class SavedMessagesRowsCollector(
    private val rows: MutableState<List<SavedMessageItem>>, private val state: State<SavedMessagesState>,
    private val rowsEntries: MutableState<Map<SavedMessageRef, Long>>, private val loading: MutableState<Boolean>
) : FlowCollector<List<SavedMessageItem>> {
    /**
     * rowsEntries takes state's entries at emit time, which may differ from the entries
     * savedMessagesObserve started the flow with.
     */
    override suspend fun emit(value: List<SavedMessageItem>) { rows.value = value; rowsEntries.value = state.value.entries; loading.value = false }
}
