/*
 * Filters and sorts the current saved-message rows by delegating to SavedLibrarySearch.select with
 * the query, collection, filter and sort read at call time.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.renvotro.midnightmessenger.data.SavedCollection
import com.renvotro.midnightmessenger.data.SavedLibraryFilter
import com.renvotro.midnightmessenger.data.SavedLibrarySearch
import com.renvotro.midnightmessenger.data.SavedLibrarySort
import com.renvotro.midnightmessenger.data.SavedMessageItem
import com.renvotro.midnightmessenger.data.SavedMessagesState

import kotlinx.coroutines.ensureActive

import kotlinx.coroutines.currentCoroutineContext

/**
 * The result is returned rather than stored. The context is captured once, so the callback checks
 * the caller's job, and ensureActive throws CancellationException once that job is no longer
 * active.
 */
internal suspend fun savedMessagesSearch(
    rows: MutableState<List<SavedMessageItem>>, state: State<SavedMessagesState>,
    options: SavedViewOptions, collection: MutableState<SavedCollection?>,
    filter: MutableState<SavedLibraryFilter>, sort: MutableState<SavedLibrarySort>
): List<SavedMessageItem> = currentCoroutineContext().let { context ->
    // The callback lets the search stop once the calling coroutine is cancelled
    SavedLibrarySearch.select(rows.value, state.value.details, options.query, collection.value, filter.value, sort.value) { context.ensureActive() }
}
