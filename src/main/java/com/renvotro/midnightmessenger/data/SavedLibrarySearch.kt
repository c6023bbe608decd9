/*
 * Narrows saved items by collection, content kind and a text query, then orders them. Items pass
 * three filters in turn: collection (null means any), the filter kind, and a case-insensitive
 * substring match on the trimmed query, capped at 200 characters. checkActive runs once per item
 * in the first pass and again before and after sorting, so a caller can stop a long search by
 * throwing from it.
 */
package com.renvotro.midnightmessenger.data

object SavedLibrarySearch {
    fun select(
        items: List<SavedMessageItem>,
        details: Map<SavedMessageRef, SavedDetails>,
        query: String,
        collection: SavedCollection?,
        filter: SavedLibraryFilter,
        sort: SavedLibrarySort,
        checkActive: () -> Unit = {},
    ): List<SavedMessageItem> {
        val cleanQuery = query.trim().take(200)
        val filtered = items.filter { item ->
            checkActive()
            val item2 = details[item.ref] ?: SavedDetails()
            collection == null || item2.collection == collection
        }.filter { item ->
            val message = item.message
            val hasMedia = message?.mms?.parts?.isNotEmpty() == true
            when (filter) {
                SavedLibraryFilter.ALL -> true
                SavedLibraryFilter.TEXT -> message?.body?.isNotBlank() == true
                SavedLibraryFilter.MEDIA -> hasMedia
                SavedLibraryFilter.UNAVAILABLE -> message == null
            }
        }.filter { item ->
            // Match the query against label, body, note or attachment names
            cleanQuery.isEmpty() || item.label.contains(cleanQuery, true) ||
                item.message?.body?.contains(cleanQuery, true) == true ||
                (details[item.ref] ?: SavedDetails()).note.contains(cleanQuery, true) ||
                item.message?.mms?.parts?.any { it.name.contains(cleanQuery, true) } == true
        }
        checkActive()
        val primary = when (sort) {
            SavedLibrarySort.SAVED_NEWEST -> compareByDescending<SavedMessageItem> { it.savedAt }
            // Items with no message get Long.MIN_VALUE, so they sort last.
            SavedLibrarySort.MESSAGE_NEWEST -> compareByDescending<SavedMessageItem> { it.message?.sentAtMillis ?: Long.MIN_VALUE }
            SavedLibrarySort.OLDEST_SAVED -> compareBy<SavedMessageItem> { it.savedAt }
        }
        // Ties are broken by conversation id, then message id, which keeps the order stable.
        return filtered.sortedWith(primary.thenBy { it.ref.conversationId }.thenBy { it.ref.messageId }).also { checkActive() }
    }
}
