/*
 * Filters messages by a normalized term plus direction, content, saved and date criteria, and
 * returns the matching rows in input order. Each call records a match result per message id. The
 * next call with the same term reuses a recorded result when the body and part names are
 * unchanged, which skips the text comparison. The method is synchronized because it replaces that
 * shared record.
 */
package com.renvotro.midnightmessenger.ui

import com.renvotro.midnightmessenger.carrier.MmsHistoryPart
import com.renvotro.midnightmessenger.data.DisplayMessage

class HistorySearch(private val contains: (String, String) -> Boolean = { body, term -> body.contains(term, ignoreCase = true) }) {
    // Matches are kept across searches for the same term and dropped when the
    // message body or its part names change.
    private var previousTerm: String? = null
    private var previous = emptyMap<String, Match>()

    @Synchronized
    fun search(
        messages: List<DisplayMessage>,
        query: String,
        direction: HistoryDirection,
        content: HistoryContent = HistoryContent.ALL,
        savedOnly: Boolean = false,
        savedIds: Set<String> = emptySet(),
        dateRange: HistoryDateRange? = null,
        checkActive: () -> Unit = {}
    ): List<DisplayMessage> {
        val term = normalize(query)
        // A different term throws away every recorded result.
        val cache = if (term == previousTerm) previous else emptyMap()
        val next = HashMap<String, Match>(messages.size)
        val rows = ArrayList<DisplayMessage>()
        for (message in messages) {
            checkActive()
            val parts = message.mms?.parts ?: emptyList<MmsHistoryPart>()
            val inherited = cache[message.id]?.takeIf { it.body == message.body && it.names.size == parts.size && parts.indices.all { i -> it.names[i] == parts[i].name } }
            // Kept even for messages the filters drop, so a later call with looser filters can
            // still reuse it.
            if (inherited != null) next[message.id] = inherited
            if (!direction.includes(message) || !content.includes(message) || savedOnly && message.id !in savedIds || dateRange != null && !dateRange.includes(message.sentAtMillis)) continue
            val match = inherited ?: run {
                val names = parts.map { it.name }
                // An empty term matches every message that passes the filters.
                Match(message.body, names, term.isEmpty() || contains(message.body, term) || names.any { contains(it, term) })
            }
            next[message.id] = match
            if (match.matches) rows += message
        }
        // If checkActive throws here, the earlier term and results stay in place.
        checkActive()
        previousTerm = term
        previous = next
        return rows
    }

    private data class Match(val body: String, val names: List<String>, val matches: Boolean)

    companion object {
        /**
         * Trims and keeps the first 200 characters, so terms that differ only past that point
         * share recorded results.
         */
        fun normalize(query: String) = query.trim().take(200)
    }

    override fun toString() = "HistorySearch(redacted)"
}
