/*
 * Ranks recently texted numbers and attaches contacts to them, doing all provider I/O
 * synchronously on the caller's thread. Sent messages from the last 90 days, newest first, become
 * SentContactEvent values. FrequentContactRanking.rank orders them, and each ranked number then
 * gets its own PhoneLookup query. Missing READ_SMS throws IllegalStateException, and a null cursor
 * throws IllegalArgumentException.
 */
package com.renvotro.midnightmessenger.contacts

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import android.provider.Telephony

/**
 * Ranks the numbers texted most in the last 90 days from sent SMS and, when `READ_CONTACTS`
 * is granted, resolves each number to a contact.
 */
object AndroidFrequentContacts {
    fun read(context: Context): List<FrequentPerson> {
        check(context.checkSelfPermission(Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED)
        val now = System.currentTimeMillis()
        val events = mutableListOf<SentContactEvent>()
        requireNotNull(
            context.contentResolver.query(
                Telephony.Sms.Sent.CONTENT_URI,
                arrayOf(Telephony.Sms.ADDRESS, Telephony.Sms.DATE),
                "${Telephony.Sms.DATE} >= ? AND ${Telephony.Sms.DATE} <= ?",
                arrayOf((now - 90L * 24L * 60L * 60L * 1_000L).toString(), now.toString()),
                "${Telephony.Sms.DATE} DESC",
            )
        ).use { cursor ->
            var count = 0
            // Because rows arrive newest first, the 2,000-row cap keeps the most recent sends;
            // rows with a null address count toward the cap but are dropped.
            while (count < 2_000 && cursor.moveToNext()) {
                cursor.getString(0)?.let { events += SentContactEvent(it, cursor.getLong(1)) }
                count++
            }
        }
        // READ_CONTACTS is optional; without it, every returned person has a null contact.
        val hasContacts = context.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
        return FrequentContactRanking.rank(events, now).map { candidate ->
            // A failed contact lookup leaves the person without a contact instead of failing the whole list.
            val contact = if (!hasContacts) null else runCatching {
                val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(candidate.number))
                // Only the first match is used, a blank name falls back to the number, and a null
                // cursor or no match gives a null contact.
                context.contentResolver.query(
                    uri,
                    arrayOf(
                        ContactsContract.PhoneLookup.CONTACT_ID,
                        ContactsContract.PhoneLookup.LOOKUP_KEY,
                        ContactsContract.PhoneLookup.DISPLAY_NAME_PRIMARY,
                    ),
                    null,
                    null,
                    null,
                )?.use { if (it.moveToFirst()) PhoneContact(it.getLong(0), it.getString(1), it.getString(2).orEmpty().ifBlank { candidate.number }) else null }
            }.getOrNull()
            FrequentPerson(candidate.number, contact)
        }
    }

}
