/*
 * Filters a fixed list of media entries and returns one page. select counts every match but keeps
 * only those from offset up to limit. When offset lies past all matches, it calls itself again
 * with the start of the last page.
 */
package com.renvotro.midnightmessenger.ui

class MessageMediaIndex(
    private val entries: List<MessageMediaEntry>
) {
    fun select(
        filter: MessageMediaFilter,
        query: String = "",
        direction: HistoryDirection = HistoryDirection.ALL,
        order: MediaBrowseOrder = MediaBrowseOrder.NEWEST,
        offset: Int = 0,
        limit: Int = MessageMediaCollection.MAX_ITEMS,
        dateRange: HistoryDateRange? = null,
        checkActive: () -> Unit = {}
    ): MessageMediaPage {
        require(offset >= 0 && limit in 1..MessageMediaCollection.MAX_ITEMS)
        // An empty query matches every name, and the fallback call receives this capped query.
        val normalizedQuery = query.trim().take(128)
        val retained = ArrayList<MessageMediaEntry>()
        var totalMatches = 0
        val orderedEntries = if (order == MediaBrowseOrder.NEWEST) {
            entries
        } else {
            // Entries are built newest first, so this reversed view yields oldest first.
            entries.asReversed()
        }
        for (entry in orderedEntries) {
            checkActive()
            val part = entry.reference.part
            if (
                direction.includes(entry.message) &&
                dateRange?.includes(entry.message.sentAtMillis) != false &&
                (filter.kind == null || part.kind == filter.kind) &&
                (normalizedQuery.isEmpty() || part.name.contains(normalizedQuery, ignoreCase = true))
            ) {
                if (totalMatches >= offset && retained.size < limit) retained += entry
                totalMatches++
            }
        }
        checkActive()
        // Offset past the last match: fall back to the last page.
        if (totalMatches > 0 && offset >= totalMatches) {
            // With 25 matches, limit 10 and offset 40, lastOffset is 20, which gives a page of 5
            // entries.
            val lastOffset = ((totalMatches - 1) / limit) * limit
            return select(
                filter = filter,
                query = normalizedQuery,
                direction = direction,
                order = order,
                offset = lastOffset,
                limit = limit,
                dateRange = dateRange,
                checkActive = checkActive
            )
        }
        // The offset is reported as 0 when nothing matched, whatever offset was requested.
        return MessageMediaPage(retained, totalMatches, if (totalMatches == 0) 0 else offset)
    }

    override fun toString(): String = "MessageMediaIndex(redacted)"
}
