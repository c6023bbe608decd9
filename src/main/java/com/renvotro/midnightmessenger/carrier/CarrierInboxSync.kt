/*
 * Pulls carrier SMS and MMS from the phone's providers into the encrypted inbox. refresh and
 * refreshThread share refreshSelection, which checks access on the IO dispatcher, reads all
 * threads or just one, maps each message and imports the batch. loadOlder and markThreadRead
 * delegate using a "carrier:" prefix before the thread id.
 */
package com.renvotro.midnightmessenger.carrier

import android.content.Context
import com.renvotro.midnightmessenger.data.AndroidInboxCipher
import com.renvotro.midnightmessenger.data.EncryptedInboxDatabase
import com.renvotro.midnightmessenger.data.UnifiedConversationRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object CarrierInboxSync {
    suspend fun refresh(context: Context): Result<Int> = refreshSelection(context, threadId = null)

    suspend fun refreshThread(context: Context, threadId: Long): Result<Int> =
        refreshSelection(context, threadId)

    /**
     * Brings the thread's carrier history from before the given time (SMS and MMS, one page)
     * into the encrypted inbox.
     */
    suspend fun loadOlder(context: Context, threadId: Long, before: Long): Result<SmsHistoryPage> =
        CarrierMessageHistory.loadPage(context, "carrier:$threadId", SmsHistoryCursor(before, Long.MAX_VALUE))

    /** Marks the thread's SMS and MMS read in the phone's providers. */
    suspend fun markThreadRead(context: Context, threadId: Long) =
        CarrierSmsHistory.markRead(context, "carrier:$threadId")

    private suspend fun refreshSelection(context: Context, threadId: Long?): Result<Int> = withContext(
        Dispatchers.IO,
    ) {
        if (!canReadCarrierMessages(context)) {
            // Missing access is returned as a failed Result, not thrown.
            return@withContext Result.failure(SecurityException("Carrier access is not authorized"))
        }
        val source = AndroidCarrierConversationSource(context)
        // With a threadId only that thread is read; with null every thread is read.
        val threads = threadId?.let { source.readThread(it) } ?: source.readThreads()
        // mapCatching turns an import exception into a failed Result. The success value counts the
        // messages read, not the rows changed.
        threads.mapCatching { messages ->
            UnifiedConversationRepository(
                dao = EncryptedInboxDatabase.get(context).inboxDao(),
                cipher = AndroidInboxCipher(),
            ).import(messages.map(CarrierConversationMapper::map))
            messages.size
        }
    }
}
