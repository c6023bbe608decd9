package com.renvotro.midnightmessenger.contacts

internal object ContactNumberChoices {
    const val LIMIT = 30

    /**
     * Keeps input order and the first row per recipient; blank numbers are dropped.
     */
    fun distinct(rows: List<ContactNumberChoice>): List<ContactNumberChoice> {
        val seen = HashSet<String>()
        return rows.filter { row ->
            if (row.number.isBlank()) return@filter false
            // Rows whose number can't be normalized are deduplicated by their trimmed text.
            seen.add(row.recipient ?: row.number.trim())
        }
    }

    /**
     * Needs a digit, so "-" or "()" alone is false.
     */
    fun numberSearch(query: String): Boolean =
        query.any(Char::isDigit) && query.all { it.isDigit() || it in " ()-+." }
}
