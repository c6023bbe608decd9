/*
 * Filters approved recipients by an optional asset and a case-insensitive match of the query
 * against name, group or address, then sorts them by lowercased name, asset and id.
 */
package com.renvotro.midnightmessenger.wallet

object RecipientSearch {
    fun find(
        people: List<ApprovedRecipient>,
        asset: String?,
        query: String
    ): List<ApprovedRecipient> {
        // Trims the query and keeps at most 100 characters, so a blank query matches every
        // recipient.
        val needle = query.trim().take(100)
        return people.asSequence()
            .filter { asset == null || it.asset == asset }
            .filter {
                needle.isEmpty() ||
                    it.name.contains(needle, true) ||
                    it.group.contains(needle, true) ||
                    it.address.contains(needle, true)
            }
            .sortedWith(
                compareBy<ApprovedRecipient> { it.name.lowercase() }
                    .thenBy { it.asset }
                    .thenBy { it.id }
            )
            .toList()
    }
}
