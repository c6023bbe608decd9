/*
 * Imports one carrier SMS thread into the encrypted inbox a page at a time, and marks that thread
 * read in the system provider. loadPage maps a "carrier:" id to a thread id and gets its query
 * from SmsHistoryPaging. It encrypts each kept row and merges the batch through the inbox DAO. It
 * returns a cursor that a caller passes back as before to fetch the following page. Both functions
 * run on Dispatchers.IO and check canReadCarrierMessages first.
 */
package com.renvotro.midnightmessenger.carrier

import android.content.ContentValues
import android.content.Context
import android.provider.Telephony
import com.renvotro.midnightmessenger.data.AndroidInboxCipher
import com.renvotro.midnightmessenger.data.EncryptedInboxDatabase
import com.renvotro.midnightmessenger.data.MessageEntity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

object CarrierSmsHistory {
    /**
     * Loads only the first page, with no cursor, and keeps just the merged count.
     */
    suspend fun refresh(context: Context, conversationId: String): Result<Int> =
        loadPage(context, conversationId).map { it.imported }

    suspend fun loadPage(
        context: Context,
        conversationId: String,
        before: SmsHistoryCursor? = null
    ): Result<SmsHistoryPage> = withContext(Dispatchers.IO) {
        try {
            // Ids without the carrier prefix succeed with an empty page and no cursor rather than
            // failing.
            if (!conversationId.startsWith("carrier:")) return@withContext Result.success(SmsHistoryPage(0, null))
            // An id such as "carrier:abc" throws here, and so does a failed permission check
            // below; the generic catch turns both into Result.failure.
            val threadId = requireNotNull(conversationId.removePrefix("carrier:").toLongOrNull())
            check(canReadCarrierMessages(context))
            val query = SmsHistoryPaging.query(threadId, before)
            val cipher = AndroidInboxCipher()
            val messages = mutableListOf<MessageEntity>()
            var hasMore = false
            var next: SmsHistoryCursor? = null
            // A null provider cursor becomes a failure; use closes the cursor even if a row
            // throws.
            requireNotNull(
                context.contentResolver.query(
                    Telephony.Sms.CONTENT_URI,
                    arrayOf(
                        Telephony.Sms._ID,
                        Telephony.Sms.ADDRESS,
                        Telephony.Sms.BODY,
                        Telephony.Sms.DATE,
                        Telephony.Sms.TYPE,
                        Telephony.Sms.STATUS
                    ),
                    query.selection,
                    query.arguments,
                    query.order
                )
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    // A cancelled caller stops the scan between rows; the catch below rethrows
                    // this instead of wrapping it.
                    coroutineContext.ensureActive()
                    // A page holds at most 100 messages; one more row means there is another page.
                    if (messages.size == 100) {
                        // The 101st row is only a probe: it is never stored, and it sets the flag
                        // even if the policy would skip it.
                        hasMore = true
                        break
                    }
                    val id = cursor.getLong(0)
                    // Rows the policy maps to null are skipped; they neither count toward the 100
                    // nor move the cursor.
                    val state = SmsHistoryPolicy.state(
                        cursor.getInt(4),
                        if (cursor.isNull(5)) -1 else cursor.getInt(5)
                    ) ?: continue
                    // With 101 rows, the 100th row's date and id become the next-page cursor.
                    next = SmsHistoryCursor(cursor.getLong(3), id)
                    // Null address or body columns are encrypted as empty text.
                    messages += MessageEntity(
                        "carrier-sms:$id",
                        conversationId,
                        cipher.encrypt(cursor.getString(1).orEmpty()),
                        cipher.encrypt(cursor.getString(2).orEmpty()),
                        cursor.getLong(3),
                        if (state.outgoing) "OUTGOING" else "INCOMING",
                        state.delivery,
                        id
                    )
                }
            }
            EncryptedInboxDatabase.get(context).inboxDao()
                .mergeCarrierSmsMessages(conversationId, messages)
            // An exactly full last page of 100 rows has no probe row, so it ends paging with a
            // null cursor.
            Result.success(SmsHistoryPage(messages.size, if (hasMore) next else null))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Does nothing for non-carrier ids, unparseable thread ids or a missing permission; only rows
     * with READ = 0 are changed.
     */
    suspend fun markRead(context: Context, conversationId: String) {
        withContext(Dispatchers.IO) {
            if (!conversationId.startsWith("carrier:")) return@withContext
            val threadId = conversationId.removePrefix("carrier:").toLongOrNull() ?: return@withContext
            if (!canReadCarrierMessages(context)) return@withContext
            // Each update is wrapped on its own and its error discarded, so a failing SMS update
            // still lets the MMS update run.
            runCatching {
                context.contentResolver.update(
                    Telephony.Sms.CONTENT_URI,
                    ContentValues().apply {
                        put(Telephony.Sms.READ, 1)
                        put(Telephony.Sms.SEEN, 1)
                    },
                    "${Telephony.Sms.THREAD_ID} = ? AND ${Telephony.Sms.READ} = 0",
                    arrayOf(threadId.toString())
                )
            }
            // Only MMS rows of the listed message types are marked; other types keep their read
            // state.
            runCatching {
                context.contentResolver.update(
                    Telephony.Mms.CONTENT_URI,
                    ContentValues().apply {
                        put(Telephony.Mms.READ, 1)
                        put(Telephony.Mms.SEEN, 1)
                    },
                    "${Telephony.Mms.THREAD_ID} = ? AND ${Telephony.Mms.READ} = 0 AND " +
                        "${Telephony.Mms.MESSAGE_TYPE} IN (128, 130, 132)",
                    arrayOf(threadId.toString())
                )
            }
        }
    }
}
