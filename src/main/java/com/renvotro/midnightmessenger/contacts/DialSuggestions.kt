/*
 * Ranks contact rows against a typed dial query. Only the first SCAN_LIMIT rows are read, each
 * number passes through SmsRecipient.normalize, and a row is kept when its digits contain the
 * query's digits. Duplicates by contact lookup and number are dropped, and at most LIMIT rows are
 * returned.
 */
package com.renvotro.midnightmessenger.contacts

import com.renvotro.midnightmessenger.carrier.SmsRecipient

/** Pure, bounded matcher for contact dial-query suggestions. */
object DialSuggestions {
    const val LIMIT = 5
    /** Maximum number of rows scanned per query. */
    const val SCAN_LIMIT = 200

    /**
     * Returns null past 64 characters, for any character outside digits and "+ ()-.", or when no
     * digit remains, so "(555) 12" gives "55512".
     */
    fun digits(value: String): String? {
        val checked = value.takeIf { it.length <= 64 && it.all { c -> c in "0123456789+ ()-." } }
        return checked?.filter(Char::isDigit)?.takeIf(String::isNotEmpty)
    }

    fun matches(query: String, number: String): Boolean {
        val queryDigits = digits(query) ?: return false
        val numberDigits = digits(number) ?: return false
        // The query digits may match anywhere inside the number.
        return numberDigits.contains(queryDigits)
    }

    /**
     * Numbers whose digits start with the query sort first, then by lowercased name, then by
     * number.
     */
    fun select(query: String, rows: List<DialSuggestion>): List<DialSuggestion> {
        val queryDigits = digits(query) ?: return emptyList()
        return rows.take(SCAN_LIMIT).mapNotNull { row ->
            SmsRecipient.normalize(row.number)?.takeIf { matches(query, it) }
                ?.let { DialSuggestion(row.contact, it, row.label) }
        }.distinctBy { it.contact.lookup to it.number }
            .sortedWith(compareBy<DialSuggestion> { digits(it.number)!!.startsWith(queryDigits).not() }
                .thenBy { it.contact.name.lowercase() }.thenBy { it.number })
            .take(LIMIT)
    }
}
