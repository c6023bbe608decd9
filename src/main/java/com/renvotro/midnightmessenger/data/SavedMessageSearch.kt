/*
 * Keeps saved items whose label or message body contains the query, ignoring case, and orders them
 * newest savedAt first, with ties broken by messageId.
 */
package com.renvotro.midnightmessenger.data

object SavedMessageSearch {
    fun select(items: List<SavedMessageItem>, query: String): List<SavedMessageItem> {
        // A blank query keeps every item; a longer one is cut to 200 characters after trimming.
        val needle = query.trim().take(200)
        return items
            .filter { item ->
                needle.isEmpty() ||
                    item.label.contains(needle, ignoreCase = true) ||
                    item.message?.body?.contains(needle, ignoreCase = true) == true
            }
            .sortedWith(
                compareByDescending<SavedMessageItem> { it.savedAt }
                    .thenBy { it.ref.messageId },
            )
    }
}
