package com.renvotro.midnightmessenger.ui

import com.renvotro.midnightmessenger.model.Conversation

/** Pure bulk-review selection rules for conversation lists. */
object ArchiveReviewSelection {
    /** Select every loaded conversation, or nothing when the list is empty or over 100 rows, or an ID is blank or duplicated. */
    fun all(rows: List<Conversation>): Set<String> {
        if (rows.isEmpty() || rows.size > 100) return emptySet()
        if (rows.any { it.id.isBlank() }) return emptySet()
        val ids = rows.mapTo(linkedSetOf()) { it.id }
        // A single duplicate ID clears the whole selection.
        return if (ids.size == rows.size) ids else emptySet()
    }

    /** Toggle one row, dropping selections that are not in the current list. */
    fun toggle(rows: List<Conversation>, selected: Set<String>, id: String): Set<String> {
        val allowed = all(rows)
        val current = selected intersect allowed
        // Stale IDs are dropped even when the toggled ID is rejected.
        if (id !in allowed) return current
        return if (id in current) current - id else current + id
    }

    /** Return the currently selected IDs in current list order for one final check. */
    fun confirm(rows: List<Conversation>, selected: Set<String>): Set<String>? {
        val allowed = all(rows)
        // Any selected ID outside the current list rejects the confirmation outright.
        if (selected.isEmpty() || allowed.isEmpty() || !allowed.containsAll(selected)) return null
        return allowed.filterTo(linkedSetOf()) { it in selected }
    }
}
