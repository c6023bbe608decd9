package com.renvotro.midnightmessenger.calling

import com.renvotro.midnightmessenger.contacts.BookContact
import com.renvotro.midnightmessenger.contacts.CallPeople

/**
 * Who the carrier leg is to, resolved through [CallPeople] from the number.
 *
 * [key] is the stable identity: the contact's lookup key when the number matches
 * a contact, the number otherwise, and the label when there is nothing to resolve.
 */
class CarrierCaller(
    val name: String,
    val username: String?,
    val photoJpeg: ByteArray?,
    val key: String,
    val isContact: Boolean,
) {
    companion object {
        /** @param contacts null → falls back to [label] alone. */
        fun of(label: String, number: String?, contacts: List<BookContact>?): CarrierCaller {
            // Without a number or contact list, nothing can be matched, so the label serves as
            // name and key.
            if (number == null || contacts == null) {
                return CarrierCaller(label, null, null, label, isContact = false)
            }
            val p = CallPeople.fromNumber(number, contacts, emptyList())
            // When no contact matches, the number becomes the key, so unknown callers on different
            // numbers stay distinct.
            return CarrierCaller(
                name = p.name,
                username = p.username,
                photoJpeg = p.photoJpeg,
                key = p.contact?.lookup ?: number,
                isContact = p.contact != null,
            )
        }
    }

    /**
     * Redacted for the same reason as CallStageInfo: the name, username and photo identify the
     * caller.
     */
    override fun toString() = "CarrierCaller(redacted)"
}
