/*
 * Holds one address-book contact with labelled phones, emails and addresses, optional photo bytes,
 * and account fields. Equality compares every field except id and compares the photo by content,
 * while the hash uses only the lookup key. That stays consistent, because equal contacts always
 * share a lookup key. toString hides all details, and `of` builds a contact from plain strings.
 */
package com.renvotro.midnightmessenger.contacts

data class BookContact(
    val id: Long,
    val lookup: String,
    val name: String,
    val phones: List<LabeledValue>,
    val mails: List<LabeledValue> = emptyList(),
    val photoJpeg: ByteArray? = null,
    val username: String? = null,
    val accountId: String? = null,
    val addresses: List<LabeledValue> = emptyList(),
    val notes: String = "",
    val favourite: Boolean = false,
    val edited: Boolean = false,
    val local: Boolean = false,
) {
    /**
     * Both lists are rebuilt from the labelled values on every access.
     */
    val numbers: List<String> get() = phones.map { it.value }
    val emails: List<String> get() = mails.map { it.value }

    // Keeps contact details out of string output.
    override fun toString(): String = "BookContact(redacted)"

    /**
     * Ignoring id lets the same contact read under another id compare equal; contentEquals treats
     * two null photos as equal.
     */
    override fun equals(other: Any?): Boolean =
        other is BookContact && lookup == other.lookup && name == other.name && phones == other.phones &&
            mails == other.mails && username == other.username && accountId == other.accountId &&
            addresses == other.addresses && notes == other.notes && favourite == other.favourite &&
            edited == other.edited && local == other.local && photoJpeg.contentEquals(other.photoJpeg)

    /**
     * Hashing only the lookup key means contacts that differ in other fields land in the same
     * bucket.
     */
    override fun hashCode(): Int = lookup.hashCode()

    /**
     * Clearing the username also clears accountId, while a non-null username keeps the existing
     * accountId.
     */
    fun withUsername(value: String?): BookContact =
        copy(username = value, accountId = if (value == null) null else accountId)

    companion object {
        // Every phone and email gets the label "Other"; addresses, notes and flags keep their
        // defaults.
        fun of(
            id: Long,
            lookup: String,
            name: String,
            numbers: List<String>,
            emails: List<String> = emptyList(),
            photoJpeg: ByteArray? = null,
            username: String? = null,
        ) = BookContact(
            id = id,
            lookup = lookup,
            name = name,
            phones = numbers.map { LabeledValue("Other", it) },
            mails = emails.map { LabeledValue("Other", it) },
            photoJpeg = photoJpeg,
            username = username,
        )
    }
}
