/*
 * Reads the device address book through the ContentResolver: a capped, searchable contact list, a
 * contact's labeled numbers, its photo and a full card of phones, emails, postal addresses and
 * organizations. actions, numbers and details first resolve the PhoneContact's uri through
 * lookupContact to the current contact id, then query data rows by that id. actions and details
 * read the display name and last-updated timestamp before and after their data queries and throw
 * if either changed, so callers get one consistent version of the contact or an exception.
 * Failures surface as exceptions from require and check, while photo returns null when no usable
 * image exists.
 */
package com.renvotro.midnightmessenger.contacts

import android.content.ContentUris
import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.ContactsContract

object PhoneContacts {
    /**
     * Caps how many distinct contacts read returns; finding one more beyond it only marks the page
     * truncated.
     */
    const val LIMIT = 500

    /**
     * Picks a provider URI from the trimmed query, then walks the sorted cursor keeping the first
     * row per lookup key until LIMIT contacts are held. With 501 distinct contacts the 501st sets
     * truncated and stops the loop; with exactly 500 the cursor runs out and truncated stays
     * false.
     */
    fun read(context: Context, query: String): PhoneContactPage {
        val trimmedQuery = query.trim()
        val searchByNumber = ContactNumberChoices.numberSearch(trimmedQuery)
        val uri = when {
            searchByNumber -> {
                // Only the first 100 characters are sent, percent-encoded so appendEncodedPath
                // keeps spaces or slashes inside one path segment.
                val encodedNumber = Uri.encode(trimmedQuery.take(100))
                ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI.buildUpon()
                    .appendEncodedPath(encodedNumber)
                    .build()
            }
            // Reached only when numberSearch is false, so a blank query lists all contacts instead
            // of filtering.
            trimmedQuery.isBlank() -> ContactsContract.Contacts.CONTENT_URI
            else -> {
                val encodedName = Uri.encode(trimmedQuery.take(100))
                ContactsContract.Contacts.CONTENT_FILTER_URI.buildUpon()
                    .appendEncodedPath(encodedName)
                    .build()
            }
        }
        val contacts = mutableListOf<PhoneContact>()
        val seenLookupKeys = HashSet<String>()
        // Phone filter rows are phone data rows whose own _ID is not the contact, so the contact
        // id comes from CONTACT_ID there; contact rows carry it in _ID.
        val idColumn = if (searchByNumber) ContactsContract.CommonDataKinds.Phone.CONTACT_ID else ContactsContract.Contacts._ID
        // requireNotNull turns a null cursor into IllegalArgumentException, and use closes the
        // cursor even on the return from inside the block.
        requireNotNull(
            context.contentResolver.query(
                uri,
                arrayOf(idColumn, ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.DISPLAY_NAME_PRIMARY),
                null,
                null,
                "${ContactsContract.Contacts.SORT_KEY_PRIMARY} ASC"
            )
        ).use { cursor ->
            var truncated = false
            while (cursor.moveToNext()) {
                // Rows without a lookup key are skipped and never count toward LIMIT.
                val lookupKey = cursor.getString(1) ?: continue
                // A number search yields one row per matching phone number, so a contact with two
                // matches appears twice and only its first row is kept.
                if (!seenLookupKeys.add(lookupKey)) continue
                // Tested only after a new key is found, so duplicate rows of already kept contacts
                // never set truncated.
                if (contacts.size == LIMIT) {
                    truncated = true
                    break
                }
                contacts += PhoneContact(
                    id = cursor.getLong(0),
                    lookup = lookupKey,
                    name = cursor.getString(2).orEmpty().ifBlank { "Unnamed contact" }
                )
            }
            return PhoneContactPage(contacts, truncated)
        }
    }

    /**
     * Reads the header, then up to 30 phone rows ordered super-primary first, then primary, then
     * by row id, so the default number leads the list.
     */
    fun actions(context: Context, contact: PhoneContact): ContactActionSnapshot {
        val contactUri = lookupUri(context, contact)
        val contactId = ContentUris.parseId(contactUri)
        val displayName = actionsHeader(context, contactUri)
        val phones = mutableListOf<ContactNumberChoice>()
        var truncated = false
        requireNotNull(
            context.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.TYPE,
                    ContactsContract.CommonDataKinds.Phone.LABEL
                ),
                "${ContactsContract.CommonDataKinds.Phone.CONTACT_ID} = ?",
                arrayOf(contactId.toString()),
                "${ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY} DESC, " +
                    "${ContactsContract.CommonDataKinds.Phone.IS_PRIMARY} DESC, " +
                    "${ContactsContract.CommonDataKinds.Phone._ID} ASC"
            )
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // Tested before the blank check, so once 30 numbers are held any further row, even
                // a blank one, marks the snapshot truncated.
                if (phones.size == 30) {
                    truncated = true
                    break
                }
                val candidate = cursor.getString(0) ?: continue
                if (candidate.isBlank()) continue
                // getTypeLabel gives the localized name of a standard TYPE, or the custom LABEL
                // text for a custom type.
                val label = ContactsContract.CommonDataKinds.Phone
                    .getTypeLabel(context.resources, cursor.getInt(1), cursor.getString(2))
                    .toString()
                phones += ContactNumberChoice(candidate, label.take(64))
            }
        }
        // The contact must not have changed while its numbers were read.
        check(actionsHeader(context, contactUri) == displayName)
        // Only the name is returned; the timestamp serves just the consistency check.
        return ContactActionSnapshot(displayName.first, ContactNumberChoices.distinct(phones), truncated)
    }

    /**
     * Throws IllegalStateException when the contact row no longer exists; blank names get the same
     * placeholder as in read.
     */
    private fun actionsHeader(context: Context, contactUri: Uri): Pair<String, Long> {
        requireNotNull(
            context.contentResolver.query(
                contactUri,
                arrayOf(
                    ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP
                ),
                null,
                null,
                null
            )
        ).use { cursor ->
            check(cursor.moveToFirst())
            return cursor.getString(0).orEmpty().ifBlank { "Unnamed contact" } to cursor.getLong(1)
        }
    }

    /**
     * Unlike actions there is no ordering or truncation flag: it keeps the first 30 non-blank
     * numbers in provider order, and distinct may shrink that, e.g. 30 rows with one repeat give
     * 29.
     */
    fun numbers(context: Context, contact: PhoneContact): List<String> {
        val contactUri = lookupUri(context, contact)
        val contactId = ContentUris.parseId(contactUri)
        requireNotNull(
            context.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER),
                "${ContactsContract.CommonDataKinds.Phone.CONTACT_ID} = ?",
                arrayOf(contactId.toString()),
                null
            )
        ).use { cursor ->
            val output = mutableListOf<String>()
            while (cursor.moveToNext() && output.size < 30) {
                cursor.getString(0)?.takeIf(String::isNotBlank)?.let(output::add)
            }
            return output.distinct()
        }
    }

    /**
     * Asks for the thumbnail, not the high-resolution photo (false). Returns null when there is no
     * photo, the stream exceeds 262144 bytes, or the image is not 1..2048 pixels on each side.
     */
    fun photo(context: Context, contact: PhoneContact): android.graphics.Bitmap? {
        val stream = ContactsContract.Contacts.openContactPhotoInputStream(
            context.contentResolver,
            contact.uri,
            false
        ) ?: return null
        val bytes = stream.use { input ->
            val output = java.io.ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            // Each read asks for at most one byte past the cap, so the buffer never exceeds 262145
            // bytes; at 262144 bytes only 1 more is requested, and if it arrives the loop ends and
            // the size test rejects the photo.
            while (output.size() <= 262144) {
                val read = input.read(buffer, 0, minOf(buffer.size, 262144 + 1 - output.size()))
                if (read <= 0) break
                output.write(buffer, 0, read)
            }
            output.toByteArray()
        }
        if (bytes.size > 262144) return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // Only dimensions are parsed here; undecodable bytes leave outWidth and outHeight at -1,
        // which the range test rejects.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth !in 1..2048 || bounds.outHeight !in 1..2048) return null
        val options = BitmapFactory.Options().apply {
            // Aims at roughly 128 pixels on the longer side: 2048x1024 gives 16, 300x200 gives 2,
            // and 100x100 gives 0, raised to 1.
            inSampleSize = (maxOf(bounds.outWidth, bounds.outHeight) / 128).coerceAtLeast(1)
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
    }

    /**
     * Reads every phone, email, postal and organization row in one Data query, then the photo as
     * PNG bytes, then rechecks the header, so the card reflects one unchanged version of the
     * contact.
     */
    fun details(context: Context, contact: PhoneContact): ContactCard {
        val contactUri = lookupUri(context, contact)
        val contactId = ContentUris.parseId(contactUri)
        val header = detailsHeader(context, contactUri)
        val phones = mutableListOf<String>()
        val emails = mutableListOf<String>()
        val addresses = mutableListOf<ContactAddress>()
        val organizations = mutableListOf<ContactOrganization>()
        // The named phone and postal columns are aliases of the generic DATA1 to DATA10 columns,
        // so index 1 holds a number, an email address, a formatted address or a company depending
        // on MIMETYPE.
        requireNotNull(
            context.contentResolver.query(
                ContactsContract.Data.CONTENT_URI,
                arrayOf(
                    ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.TYPE,
                    ContactsContract.CommonDataKinds.Phone.LABEL,
                    ContactsContract.CommonDataKinds.StructuredPostal.STREET,
                    ContactsContract.CommonDataKinds.StructuredPostal.POBOX,
                    ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD,
                    ContactsContract.CommonDataKinds.StructuredPostal.CITY,
                    ContactsContract.CommonDataKinds.StructuredPostal.REGION,
                    ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
                    ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY
                ),
                "${ContactsContract.Data.CONTACT_ID} = ? AND ${ContactsContract.Data.MIMETYPE} IN (?,?,?,?)",
                arrayOf(
                    contactId.toString(),
                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                    ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
                    ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
                ),
                "${ContactsContract.Data._ID} ASC"
            )
        ).use { cursor ->
            var scanned = 0
            while (cursor.moveToNext()) {
                // More than 200 matching rows throws IllegalStateException instead of returning a
                // partial card.
                check(++scanned <= 200)
                when (cursor.columnValue(0)) {
                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE ->
                        if (cursor.columnValue(1).isNotBlank()) phones += cursor.columnValue(1)
                    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE ->
                        if (cursor.columnValue(1).isNotBlank()) emails += cursor.columnValue(1)
                    ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE -> {
                        // Slots run PO box, neighborhood, street, city, region, postcode, country,
                        // which is why the indexes are out of order.
                        val lines = listOf(cursor.columnValue(5), cursor.columnValue(6), cursor.columnValue(4), cursor.columnValue(7), cursor.columnValue(8), cursor.columnValue(9), cursor.columnValue(10))
                        // When every structured part is blank, the formatted address at index 1
                        // goes in the street slot, keeping seven slots.
                        addresses += ContactAddress(if (lines.all(String::isBlank)) listOf("", "", cursor.columnValue(1), "", "", "", "") else lines)
                    }
                    ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE ->
                        organizations += ContactOrganization(cursor.columnValue(1), cursor.columnValue(5), cursor.columnValue(4))
                }
            }
        }
        // Re-encodes the bitmap as lossless PNG; recycle runs in finally, so the bitmap is freed
        // even when compress fails and check throws.
        val photo = photo(context, contact)?.let { image ->
            val output = java.io.ByteArrayOutputStream()
            try {
                check(image.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, output))
                output.toByteArray()
            } finally {
                image.recycle()
            }
        }
        // The contact must not have changed while its details were read.
        check(detailsHeader(context, contactUri) == header)
        val card = ContactCard(
            header.first,
            phones.distinct(),
            photo,
            emails.distinct(),
            addresses,
            organizations
        )
        ContactVCard.encode(card)
        return card
    }

    /**
     * Same query and rules as actionsHeader: IllegalStateException for a missing row, placeholder
     * for a blank name.
     */
    private fun detailsHeader(context: Context, contactUri: Uri): Pair<String, Long> =
        requireNotNull(
            context.contentResolver.query(
                contactUri,
                arrayOf(
                    ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP
                ),
                null,
                null,
                null
            )
        ).use { cursor ->
            check(cursor.moveToFirst())
            cursor.getString(0).orEmpty().ifBlank { "Unnamed contact" } to cursor.getLong(1)
        }

    /**
     * Null column values become empty strings, so the blank tests and the MIMETYPE match never see
     * null.
     */
    private fun android.database.Cursor.columnValue(index: Int): String =
        getString(index).orEmpty()

    /**
     * The resolved URI ends in the contact id that ContentUris.parseId reads; a contact that can
     * no longer be found throws IllegalArgumentException.
     */
    private fun lookupUri(context: Context, contact: PhoneContact): Uri =
        requireNotNull(ContactsContract.Contacts.lookupContact(context.contentResolver, contact.uri))
}
