/*
 * Holds per-field export switches and builds a copy of a contact card that keeps only the enabled
 * fields, with addresses left out by default.
 */
package com.renvotro.midnightmessenger.contacts

internal data class ContactExportOptions(
    val photo: Boolean = true,
    val emails: Boolean = true,
    val numbers: Boolean = true,
    val addresses: Boolean = false,
    val organizations: Boolean = true,
) {
    /**
     * The name is always kept, and lists, address components and photo bytes are copied rather
     * than shared with the input card.
     */
    fun select(card: ContactCard): ContactCard =
        ContactCard(
            name = card.name,
            numbers = if (numbers) card.numbers.toList() else emptyList(),
            photoPng = if (photo) card.photoPng?.copyOf() else null,
            emails = if (emails) card.emails.toList() else emptyList(),
            addresses = if (addresses) card.addresses.map { address ->
                ContactAddress(address.components.toList())
            } else emptyList(),
            organizations = if (organizations) card.organizations.toList() else emptyList(),
        )
}
