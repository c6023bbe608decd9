/*
 * Reads the device address book into BookContact objects and turns contact photos into small
 * square JPEGs. read first collects up to 5000 contacts that have a lookup key, in sort-key order.
 * It then makes one pass over the data table to attach phones, emails, postal addresses and a note
 * to those contacts, and finally loads thumbnails for at most MAX_PHOTOS of them. thumbnail and
 * pickedPhoto each read a bounded number of bytes and pass them to square, which center-crops,
 * scales and compresses the image under a 16 KiB limit.
 */
package com.renvotro.midnightmessenger.contacts

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.ContactsContract
import java.io.ByteArrayOutputStream
import java.io.IOException

object PhoneContactSync {
    /**
     * Counted only over thumbnails that decode successfully; later contacts get null photo bytes
     * even if they have a thumbnail URI.
     */
    private const val MAX_PHOTOS = 1500
    private const val PHOTO_SIDE = 96

    /**
     * Any mime that is neither Phone nor Email is labelled with the postal type codes. If the
     * platform lookup throws or gives a blank string, the label is "Other".
     */
    private fun typeLabel(context: Context, mime: String, type: Int, custom: String?): String {
        val resources = context.resources
        val text = runCatching {
            when (mime) {
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE -> when (type) {
                    ContactsContract.CommonDataKinds.Phone.TYPE_HOME -> "Home"
                    ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE -> "Mobile"
                    // Work and work-mobile numbers share one label.
                    ContactsContract.CommonDataKinds.Phone.TYPE_WORK,
                    ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE -> "Work"
                    ContactsContract.CommonDataKinds.Phone.TYPE_OTHER -> "Other"
                    else -> ContactsContract.CommonDataKinds.Phone.getTypeLabel(resources, type, custom).toString()
                }
                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE -> when (type) {
                    ContactsContract.CommonDataKinds.Email.TYPE_HOME -> "Home"
                    ContactsContract.CommonDataKinds.Email.TYPE_WORK -> "Work"
                    ContactsContract.CommonDataKinds.Email.TYPE_OTHER -> "Other"
                    else -> ContactsContract.CommonDataKinds.Email.getTypeLabel(resources, type, custom).toString()
                }
                else -> when (type) {
                    ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME -> "Home"
                    ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK -> "Work"
                    ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER -> "Other"
                    else -> ContactsContract.CommonDataKinds.StructuredPostal.getTypeLabel(resources, type, custom).toString()
                }
            }
        }.getOrNull()
        return text?.takeIf { it.isNotBlank() } ?: "Other"
    }

    fun read(context: Context): List<BookContact> {
        class Row(val id: Long, val lookup: String, val name: String, val thumb: String?)

        // Without READ_CONTACTS this throws IllegalStateException instead of returning an empty
        // list.
        if (context.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
            error("Contacts permission is needed.")
        val resolver = context.contentResolver
        // Insertion order keeps the cursor's sort-key order for the returned list, and the id key
        // lets the data pass below match rows to contacts.
        val rows = LinkedHashMap<Long, Row>()
        requireNotNull(resolver.query(ContactsContract.Contacts.CONTENT_URI,
            arrayOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.DISPLAY_NAME_PRIMARY, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI),
            null, null, ContactsContract.Contacts.SORT_KEY_PRIMARY + " ASC"))
            .use { cursor ->
                while (cursor.moveToNext() && rows.size < 5000) {
                    // Contacts without a lookup key are skipped and do not count toward the 5000
                    // cap.
                    val key = cursor.getString(1) ?: continue
                    rows[cursor.getLong(0)] = Row(cursor.getLong(0), key, cursor.getString(2).orEmpty(), cursor.getString(3))
                }
            }
        val phones = hashMapOf<Long, MutableList<LabeledValue>>()
        val emails = hashMapOf<Long, MutableList<LabeledValue>>()
        val addresses = hashMapOf<Long, MutableList<LabeledValue>>()
        val notes = hashMapOf<Long, String>()
        requireNotNull(resolver.query(ContactsContract.Data.CONTENT_URI,
            arrayOf(ContactsContract.Data.CONTACT_ID, ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1,
                ContactsContract.Data.DATA2, ContactsContract.Data.DATA3),
            "mimetype IN (?,?,?,?)", arrayOf(
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE
            ), ContactsContract.Data._ID + " ASC")).use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.getLong(0)
                // Data rows for contacts not collected above, whether skipped or past the cap, are
                // ignored.
                if (!rows.containsKey(id)) continue
                val mime = cursor.getString(1) ?: continue
                val value = cursor.getString(2)?.takeIf(String::isNotBlank) ?: continue
                if (mime == ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE) {
                    // Only the first non-blank note per contact in _ID order is kept, cut to 2000
                    // characters.
                    notes.putIfAbsent(id, value.take(2_000)); continue
                }
                // DATA2 holds the type code; a null or unreadable value becomes 0, which falls
                // through to the platform label.
                val type = if (cursor.isNull(3)) 0 else runCatching { cursor.getInt(3) }.getOrDefault(0)
                val bucket = when (mime) {
                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE -> phones
                    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE -> emails
                    else -> addresses
                }
                val values = bucket.getOrPut(id) { mutableListOf() }
                val text = if (mime == ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                    // Multi-line postal text is flattened, so "1 Main St\n\n Springfield " becomes
                    // "1 Main St, Springfield".
                    value.lines().map(String::trim).filter(String::isNotEmpty).joinToString(", ") else value
                // At most 20 values per kind per contact are kept. DATA3 goes to typeLabel as the
                // custom label text.
                if (values.size < 20) values += LabeledValue(typeLabel(context, mime, type, cursor.getString(4)), text)
            }
        }
        var photoCount = 0
        return rows.values.map { row ->
            val thumb = row.thumb?.takeIf { photoCount < MAX_PHOTOS }
            // A failing thumbnail load leaves this contact without a photo and does not abort the
            // whole read.
            val bytes = thumb?.let { runCatching { thumbnail(context, Uri.parse(it)) }.getOrNull() }?.also { photoCount++ }
            BookContact(row.id, row.lookup, row.name, phones[row.id].orEmpty(), emails[row.id].orEmpty(),
                bytes, addresses = addresses[row.id].orEmpty(), notes = notes[row.id].orEmpty())
        }
    }
    @Throws(IOException::class)
    private fun thumbnail(context: Context, uri: Uri): ByteArray? {
        val raw = context.contentResolver.openInputStream(uri)?.use { input ->
            ByteArrayOutputStream().also { out ->
                val buffer = ByteArray(8 * 1024)
                while (out.size() <= 512 * 1024) {
                    val read = input.read(buffer); if (read < 0) break
                    out.write(buffer, 0, read)
                }
            }.toByteArray()
        } ?: return null
        if (raw.size > 512 * 1024) return null
        return square(raw, PHOTO_SIDE)
    }

    @Throws(IOException::class)
    fun pickedPhoto(context: Context, uri: Uri): ByteArray? {
        val raw = context.contentResolver.openInputStream(uri)?.use { input ->
            ByteArrayOutputStream().also { out ->
                val buffer = ByteArray(64 * 1024)
                while (out.size() <= 20 * 1024 * 1024) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    out.write(buffer, 0, read)
                }
            }.toByteArray()
        } ?: return null
        if (raw.size > 20 * 1024 * 1024) return null
        // The 128 px square is tried first; if no quality level fits in 16 KiB, it retries at 96
        // px.
        return square(raw, 128) ?: square(raw, PHOTO_SIDE)
    }

    private fun square(raw: ByteArray, side: Int): ByteArray? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(raw, 0, raw.size, bounds)
        val width = bounds.outWidth
        val height = bounds.outHeight
        // A failed bounds decode leaves the dimensions non-positive, so undecodable data is
        // rejected here along with images over 12000 px on a side.
        if (width !in 1..12_000 || height !in 1..12_000) return null
        // Power-of-two subsampling that keeps the short side at or above side. For example, a
        // 1000x800 image at side 96 gives 800/96 = 8, so the decoded size is 125x100.
        val sample = (minOf(width, height) / side).coerceAtLeast(1).takeHighestOneBit()
        val decoded = BitmapFactory.decodeByteArray(raw, 0, raw.size, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: return null
        val cropSide = minOf(decoded.width, decoded.height)
        // Center crop: the excess on the longer dimension is split evenly between both ends.
        val crop = Bitmap.createBitmap(decoded, (decoded.width - cropSide) / 2, (decoded.height - cropSide) / 2, cropSide, cropSide)
        val bitmap = Bitmap.createScaledBitmap(crop, side, side, true)
        // The identity checks are there because createBitmap and createScaledBitmap may return
        // their source object, and recycling it twice must be avoided.
        return try {
            // Returns the first quality whose output is at most 16 KiB, or null if even quality 60
            // is too large.
            listOf(85, 75, 60).firstNotNullOfOrNull { quality ->
                val output = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)
                output.toByteArray().takeIf { it.size <= 16 * 1024 }
            }
        } finally { if (bitmap !== crop) bitmap.recycle(); if (crop !== decoded) crop.recycle(); decoded.recycle() }
    }
}
