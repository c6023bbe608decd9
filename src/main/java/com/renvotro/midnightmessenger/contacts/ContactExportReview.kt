/*
 * Selects a card's fields with addresses included, encodes the result once with ContactVCard, and
 * hands out copies of those bytes.
 */
package com.renvotro.midnightmessenger.contacts

internal class ContactExportReview(card: ContactCard) {
    val card = ContactExportOptions(
        addresses = true,
    ).select(card)
    private val encoded = ContactVCard.encode(this.card)

    fun bytes(): ByteArray = encoded.copyOf()

    override fun toString(): String = "ContactExportReview(redacted)"
}
