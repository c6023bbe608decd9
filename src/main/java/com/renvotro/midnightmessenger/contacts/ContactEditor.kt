package com.renvotro.midnightmessenger.contacts

import android.content.ContentValues
import android.content.Intent
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.Photo
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal
import com.renvotro.midnightmessenger.carrier.SmsRecipient

// Builds intents that hand contacts to the system Contacts app, to insert a new one or view a saved one.
object ContactEditor {
    // A create-contact intent that opens the Contacts app, optionally pre-filled with a number.
    // Returns `null` if the given number does not normalize.
    fun create(number: String? = null): Intent? {
        val normalized = number?.let(SmsRecipient::normalize) ?: run {
            // No number means a bare insert; a number that fails to normalize yields no intent.
            if (number != null) return null
            null
        }
        val intent = Intent(Intent.ACTION_INSERT)
            .setDataAndType(ContactsContract.Contacts.CONTENT_URI, ContactsContract.Contacts.CONTENT_TYPE)
        // Without a number the form opens empty.
        if (normalized != null) intent.putExtra(ContactsContract.Intents.Insert.PHONE, normalized)
        return intent
    }

    // Pairs an informational label with a contacts data-type constant. The builtin names map to their
    // fixed type; anything else is a Custom type carrying the label verbatim.
    private fun typed(label: String, mobile: Int, work: Int, home: Int, other: Int, custom: Int): Pair<Int, String?> =
        when (label) {
            "Mobile" -> mobile to null
            "Work" -> work to null
            "Home" -> home to null
            "Other" -> other to null
            else -> custom to label
        }

    // Opens the system insert form pre-filled with the contact's phones, e-mails, addresses, photo, name
    // and notes; the user saves or cancels there.
    fun createFull(person: BookContact): Intent {
        // Rows go in as phones, then e-mails, then addresses, then the photo. Each row needs its
        // MIMETYPE so the Contacts app knows its kind.
        val data = ArrayList<ContentValues>()
        person.phones.forEach { tel ->
            val (type, label) = typed(tel.label, Phone.TYPE_MOBILE, Phone.TYPE_WORK, Phone.TYPE_HOME, Phone.TYPE_OTHER, Phone.TYPE_CUSTOM)
            data.add(ContentValues().apply {
                put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                put(Phone.NUMBER, tel.value); put(Phone.TYPE, type); if (label != null) put(Phone.LABEL, label)
            })
        }
        person.mails.forEach { mail ->
            val (type, label) = typed(mail.label, Email.TYPE_MOBILE, Email.TYPE_WORK, Email.TYPE_HOME, Email.TYPE_OTHER, Email.TYPE_CUSTOM)
            data.add(ContentValues().apply {
                put(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                put(Email.ADDRESS, mail.value); put(Email.TYPE, type); if (label != null) put(Email.LABEL, label)
            })
        }
        // StructuredPostal has no mobile type, so "Mobile" addresses are stored as TYPE_OTHER.
        person.addresses.forEach { addr ->
            val (type, label) = typed(addr.label, StructuredPostal.TYPE_OTHER, StructuredPostal.TYPE_WORK, StructuredPostal.TYPE_HOME, StructuredPostal.TYPE_OTHER, StructuredPostal.TYPE_CUSTOM)
            data.add(ContentValues().apply {
                put(ContactsContract.Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE)
                put(StructuredPostal.FORMATTED_ADDRESS, addr.value); put(StructuredPostal.TYPE, type); if (label != null) put(StructuredPostal.LABEL, label)
            })
        }
        // No photo row is added when there is no JPEG.
        person.photoJpeg?.let { jpeg ->
            data.add(ContentValues().apply {
                put(ContactsContract.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE)
                put(Photo.PHOTO, jpeg)
            })
        }
        // Name and notes go as plain extras. All typed rows travel in Insert.DATA.
        return Intent(Intent.ACTION_INSERT)
            .setDataAndType(ContactsContract.Contacts.CONTENT_URI, ContactsContract.Contacts.CONTENT_TYPE)
            .putExtra(ContactsContract.Intents.Insert.NAME, person.name)
            .putExtra(ContactsContract.Intents.Insert.NOTES, person.notes)
            .putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data)
    }

    // Opens an existing phone-saved contact. Null for local contacts, non-positive ids, or when no
    // lookup URI can be built.
    fun view(person: BookContact): Intent? {
        // Local contacts have no row in the system contacts, so there is nothing to open.
        if (person.local || person.id <= 0L) return null
        val uri = ContactsContract.Contacts.getLookupUri(person.id, person.lookup) ?: return null
        return Intent(Intent.ACTION_VIEW, uri)
    }
}
