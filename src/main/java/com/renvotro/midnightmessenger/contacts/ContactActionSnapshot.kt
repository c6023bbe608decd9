package com.renvotro.midnightmessenger.contacts

/**
 * A contact's name and number choices for building contact actions.
 */
class ContactActionSnapshot(
    val name: String,
    val numbers: List<ContactNumberChoice>,
    val limited: Boolean
) {
    /**
     * Holds a name and phone numbers; never print the instance.
     */
    override fun toString() = "ContactActionSnapshot(redacted)"
}
