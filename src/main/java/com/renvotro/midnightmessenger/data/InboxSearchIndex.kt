/*
 * Keeps normalized search text for each conversation so inbox rows can be filtered by a typed
 * query. update rebuilds the id-keyed map from the current rows and reuses entries whose indexed
 * fields are unchanged; prepare normalizes a query once so matches can test many ids against it.
 * update swaps in a new map rather than editing the old one, so a snapshot keeps the state it was
 * taken from.
 */
package com.renvotro.midnightmessenger.data

import com.renvotro.midnightmessenger.model.Conversation
import java.text.Normalizer
import java.util.Locale

class InboxSearchIndex {
    private var entries: Map<String, Entry> = emptyMap()

    /**
     * Shares the current map, which later updates replace rather than modify.
     */
    fun snapshot(): InboxSearchIndex = InboxSearchIndex().also { it.entries = entries }

    fun update(rows: List<Conversation>) {
        // Ids absent from rows are dropped; with duplicate ids the last row wins.
        val next = LinkedHashMap<String, Entry>(rows.size.coerceAtLeast(16))
        rows.forEach { row ->
            val previous = entries[row.id]
            // Reuse the cached entry while the indexed fields are unchanged.
            next[row.id] =
                if (
                    previous != null &&
                        previous.name == row.displayName &&
                        previous.address == row.address &&
                        previous.preview == row.preview
                ) {
                    previous
                } else {
                    Entry(
                        name = row.displayName,
                        address = row.address,
                        preview = row.preview,
                        text = normalize(listOf(row.displayName, row.address, row.preview).joinToString("\n")),
                        digits = row.address.filter(Char::isDigit),
                    )
                }
        }
        entries = next
    }

    /**
     * This prepares the query on every call; to test many ids, prepare once and use the Query
     * overload.
     */
    fun matches(id: String, query: String): Boolean = matches(id, prepare(query))

    fun matches(id: String, query: Query): Boolean {
        // An empty query, after trimming and normalizing, matches every id, even unknown ones.
        if (query.normalized.isEmpty()) return true
        val entry = entries[id] ?: return false
        if (entry.text.contains(query.normalized)) return true
        // Digit fallback: "555-12" gives "55512", which is found in "+1 (555) 123", whose digits
        // are "1555123".
        val digits = query.digits
        return digits != null && entry.digits.contains(digits)
    }

    class Query(val normalized: String, val digits: String?) {
        override fun toString(): String = "InboxQuery(redacted)"
    }

    override fun toString(): String = "InboxSearchIndex(redacted)"

    /**
     * The raw fields are kept only to detect changes in update.
     */
    private data class Entry(
        val name: String,
        val address: String,
        val preview: String,
        val text: String,
        val digits: String,
    )

    companion object {
        fun prepare(query: String): Query {
            val digits = query.filter(Char::isDigit)
            // Digit matching applies only to queries that look like phone numbers.
            val phoneLike = query.all { it.isDigit() || it.isWhitespace() || it in "+()-./" }
            // "abc" is not phone-like and "12" has fewer than three digits, so both get null
            // digits.
            return Query(normalize(query.trim()), digits.takeIf { phoneLike && it.length >= 3 })
        }

        /**
         * NFD splits accented letters into base letters plus combining marks, which are then
         * stripped, so "É" becomes "e". The root locale keeps lowercasing the same on every
         * device.
         */
        fun normalize(value: String): String =
            Normalizer.normalize(value, Normalizer.Form.NFD)
                .replace(marks, "")
                .lowercase(Locale.ROOT)

        private val marks = Regex("\\p{M}+")
    }
}
