package com.renvotro.midnightmessenger.contacts

// A contact card: name, numbers and an optional PNG photo, e-mails, addresses and organizations.
// `toString` is redacted so the details never end up in logs.
class ContactCard(
    val name: String,
    val numbers: List<String>,
    val photoPng: ByteArray? = null,
    val emails: List<String> = emptyList(),
    val addresses: List<ContactAddress> = emptyList(),
    val organizations: List<ContactOrganization> = emptyList(),
) {
    /**
     * A plain class, so equality is by reference, even for cards with identical fields.
     */
    override fun toString(): String = "ContactCard(redacted)"
}
