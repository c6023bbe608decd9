/*
 * Holds a device contact's id, lookup key and name, building its lookup URI on each read; toString
 * hides them.
 */
package com.renvotro.midnightmessenger.contacts

import android.net.Uri
import android.provider.ContactsContract

class PhoneContact(
    val id: Long,
    val lookup: String,
    val name: String,
) {
    val uri: Uri
        get() = ContactsContract.Contacts.getLookupUri(id, lookup)

    override fun toString() = "PhoneContact(redacted)"
}
