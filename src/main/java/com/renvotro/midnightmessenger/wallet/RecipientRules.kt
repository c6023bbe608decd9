/*
 * Checks single recipients and whole books.
 */
package com.renvotro.midnightmessenger.wallet

object RecipientRules {
    /**
     * The id must be exactly 36 characters from a–f, 0–9 and hyphen. The trimmed name must be 1–60
     * characters long.
     */
    fun valid(person: ApprovedRecipient) =
        Regex("[a-f0-9-]{36}").matches(person.id) &&
            person.name.trim().length in 1..60 &&
            person.name.all { !it.isISOControl() } &&
            person.group in setOf("Friends", "Family", "Other") &&
            WalletAddresses.valid(person.asset, person.address)
    /**
     * Throws IllegalArgumentException unless the book has at most 40 entries, unique ids and
     * unique asset–address pairs.
     */
    fun validate(book: RecipientBook) = require(
        book.revision >= 0 && book.people.size <= 40 && book.people.all(::valid) &&
            book.people.map { it.id }.distinct().size == book.people.size &&
            book.people.map { it.asset to it.address }.distinct().size == book.people.size
    )
}
