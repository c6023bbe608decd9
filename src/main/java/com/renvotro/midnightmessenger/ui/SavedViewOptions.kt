/*
 * Groups a query string, an optional SavedCollection, a SavedLibraryFilter and a SavedLibrarySort
 * into one value compared by data-class equality.
 */
package com.renvotro.midnightmessenger.ui

import com.renvotro.midnightmessenger.data.SavedCollection
import com.renvotro.midnightmessenger.data.SavedLibraryFilter
import com.renvotro.midnightmessenger.data.SavedLibrarySort

internal data class SavedViewOptions(
    val query: String,
    val collection: SavedCollection?,
    val filter: SavedLibraryFilter,
    val sort: SavedLibrarySort,
) {
    // Keeps the search query out of logs
    override fun toString(): String = "SavedViewOptions(redacted)"
}
