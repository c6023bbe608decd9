/*
 * Reads the platform SMS/MMS thread list into CarrierThreadRecord values, newest first, once the
 * default SMS role and READ_SMS are held. readThreadsFor first loads the canonical address table
 * and the set of thread ids that have MMS rows. It then walks the conversations cursor, maps each
 * thread's space-separated recipient ids to addresses, and names them through contact lookups
 * cached for that call. Failures inside readThreadsFor, including a missing provider, come back as
 * a failed Result rather than a throw.
 */
package com.renvotro.midnightmessenger.carrier

import android.Manifest
import android.content.ContentResolver
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import android.provider.Telephony
import androidx.core.content.ContextCompat
import androidx.core.net.toUri

/**
 * Both the default SMS role and READ_SMS must hold; either one alone gives false.
 */
fun canReadCarrierMessages(context: Context): Boolean =
    AndroidSmsRole.isHeld(context) && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED

class AndroidCarrierConversationSource(private val context: Context) : CarrierConversationSource {
    private val resolver: ContentResolver get() = context.contentResolver
    override suspend fun readThreads(): Result<List<CarrierThreadRecord>> = readThreadsFor(null)
    /**
     * A non-positive id throws before any query, outside the Result.
     */
    suspend fun readThread(threadId: Long): Result<List<CarrierThreadRecord>> {
        require(threadId > 0)
        return readThreadsFor(threadId)
    }

    /**
     * A null id lists all threads; a given id adds an equality selection on the thread _ID and on
     * the MMS thread id.
     */
    private fun readThreadsFor(onlyThreadId: Long?): Result<List<CarrierThreadRecord>> = runCatching {
        require(canReadCarrierMessages(context)) { "Default SMS role and READ_SMS permission are required" }
        val canonical = readCanonicalAddresses()
        val mmsThreadIds = readMmsThreads(onlyThreadId)
        // Shared across rows, so each address is looked up in contacts at most once per call.
        val namesByAddress = mutableMapOf<String, String?>()
        val uri = "content://mms-sms/conversations?simple=true".toUri()
        resolver.query(
            uri,
            arrayOf(Telephony.Threads._ID, Telephony.Threads.DATE, Telephony.Threads.RECIPIENT_IDS, Telephony.Threads.SNIPPET, Telephony.Threads.READ),
            onlyThreadId?.let { "${Telephony.Threads._ID} = ?" },
            onlyThreadId?.let { arrayOf(it.toString()) },
            "${Telephony.Threads.DATE} DESC",
        )?.use { cursor ->
            val idIndex = cursor.getColumnIndexOrThrow(Telephony.Threads._ID)
            val dateIndex = cursor.getColumnIndexOrThrow(Telephony.Threads.DATE)
            val recipientIndex = cursor.getColumnIndexOrThrow(Telephony.Threads.RECIPIENT_IDS)
            val snippetIndex = cursor.getColumnIndexOrThrow(Telephony.Threads.SNIPPET)
            val readIndex = cursor.getColumnIndexOrThrow(Telephony.Threads.READ)
            val records = ArrayList<CarrierThreadRecord>()
            while (cursor.moveToNext()) {
                val threadId = cursor.getLong(idIndex)
                // RECIPIENT_IDS such as "3 7" becomes the addresses for ids 3 and 7. Ids that do
                // not parse, are absent from the canonical table, or map to blank addresses are
                // dropped.
                val participants = cursor.getString(recipientIndex).orEmpty().split(' ').mapNotNull { it.toLongOrNull()?.let(canonical::get) }.filter(String::isNotBlank)
                if (participants.isEmpty()) continue
                val rawDate = cursor.getLong(dateIndex)
                // Values below 10^10 are taken as seconds and converted to milliseconds.
                val timestamp = if (rawDate < 10_000_000_000L) rawDate * 1000 else rawDate
                records += CarrierThreadRecord(
                    threadId,
                    participants,
                    resolveDisplayName(participants, namesByAddress),
                    cursor.getString(snippetIndex).orEmpty(),
                    timestamp,
                    if (cursor.getInt(readIndex) == 0) 1 else 0,
                    mmsThreadIds.contains(threadId),
                )
            }
            records
        } ?: error("Carrier conversation provider is unavailable")
    }

    /**
     * A null address is stored as empty, so the blank filter in readThreadsFor drops it.
     */
    private fun readCanonicalAddresses(): Map<Long, String> {
        val out = mutableMapOf<Long, String>()
        resolver.query("content://mms-sms/canonical-addresses".toUri(), arrayOf(Telephony.CanonicalAddressesColumns._ID, Telephony.CanonicalAddressesColumns.ADDRESS), null, null, null)?.use { cursor ->
            val idIndex = cursor.getColumnIndexOrThrow(Telephony.CanonicalAddressesColumns._ID)
            val addressIndex = cursor.getColumnIndexOrThrow(Telephony.CanonicalAddressesColumns.ADDRESS)
            while (cursor.moveToNext()) out[cursor.getLong(idIndex)] = cursor.getString(addressIndex).orEmpty()
        } ?: error("Carrier address provider is unavailable")
        return out
    }

    /**
     * Membership in this set marks a thread as having MMS. Column 0 is THREAD_ID, the only
     * projected column.
     */
    private fun readMmsThreads(onlyThreadId: Long?): Set<Long> = resolver.query(
        Telephony.Mms.CONTENT_URI,
        arrayOf(Telephony.Mms.THREAD_ID),
        onlyThreadId?.let { "${Telephony.Mms.THREAD_ID} = ?" },
        onlyThreadId?.let { arrayOf(it.toString()) },
        null,
    )?.use { cursor -> mutableSetOf<Long>().apply { while (cursor.moveToNext()) add(cursor.getLong(0)) } } ?: error("Carrier MMS history provider is unavailable")

    private fun resolveDisplayName(participants: List<String>, cache: MutableMap<String, String?>): String? {
        // Without READ_CONTACTS no lookup runs and the record gets a null name.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) return null
        val labels = participants.map { address ->
            cache.getOrPut(address) {
                val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address))
                resolver.query(uri, arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME), null, null, null)?.use { matches ->
                    if (matches.moveToFirst()) matches.getString(0) else null
                }?.takeIf(String::isNotBlank) ?: address
            }
        }
        return labels.takeIf { it.isNotEmpty() }?.joinToString(", ")
    }
}
