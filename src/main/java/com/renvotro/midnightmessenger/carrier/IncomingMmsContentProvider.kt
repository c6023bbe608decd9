/*
 * Handles the write side of an incoming MMS download. openFile turns the URI into a transaction
 * id, checks the open mode and the SMS role, and loads that row from the encrypted inbox database.
 * The bytes then take one of two paths. If MmsCarrierFile.download returns a descriptor, its
 * callback stages the payload and moves the row from DOWNLOADING to DOWNLOADED. Otherwise the
 * write end of a reliable pipe is returned and writePayloadToPipe runs on an IO coroutine.
 * Querying returns null, and inserting, deleting or updating throws.
 */
package com.renvotro.midnightmessenger.carrier

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor

import com.renvotro.midnightmessenger.data.EncryptedInboxDatabase

import java.io.FileNotFoundException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class IncomingMmsContentProvider: ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor? = null
    override fun getType(uri: Uri) = "application/vnd.wap.mms-message"
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int = throw UnsupportedOperationException()

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val context = requireNotNull(context)
        val id = PlatformMmsReceiver.id(context, uri) ?: throw FileNotFoundException()
        // Only the "w" and "wt" modes pass, and only while the SMS role is held. Every refusal
        // here surfaces as FileNotFoundException.
        if (mode !in setOf("w", "wt") || !AndroidSmsRole.isHeld(context)) throw FileNotFoundException()
        val dao = EncryptedInboxDatabase.get(context).inboxDao()
        // openFile blocks until the row is read, because the checks below need it. The row must
        // also be opened before its nextAttemptAtMillis, and a null value counts as 0, so such a
        // row is always refused.
        val claimed = runBlocking(Dispatchers.IO) { dao.mmsTransaction(id) } ?: throw FileNotFoundException()
        // Only a platform download still in progress for the attempt named in the URI may be written.
        if (claimed.direction != "PLATFORM_INCOMING" ||
            claimed.state != "DOWNLOADING" ||
            uri.getQueryParameter("attempt")?.toIntOrNull() != claimed.attempt ||
            System.currentTimeMillis() >= (claimed.nextAttemptAtMillis ?: 0L)) throw FileNotFoundException()
        MmsTransportHealth.record(context, MmsTransportEvent.DOWNLOAD_FILE_OPENED)
        // A non-null descriptor from download is returned as it is. A null result falls through to
        // the pipe path.
        MmsCarrierFile.download(context) { payload ->
            CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                try {
                    // A null payload fails the require, so the row ends in the catch branch.
                    require(payload != null); val store = EncryptedMmsStagingStore(context); val attachment = store.stageBytes(payload, "application/vnd.wap.mms-message", "received.pdu")
                    // The move only succeeds if the row is still DOWNLOADING for this same
                    // attempt, so a stale or repeated callback changes nothing.
                    val updated = dao.advanceIncomingMms(id, "DOWNLOADING", "DOWNLOADED", attachment.id, claimed.attempt)
                    // If the row count is not exactly one, the staged copy is deleted so no
                    // orphaned attachment stays behind.
                    if (updated != 1) store.delete(attachment.id) else MmsTransportHealth.record(context, MmsTransportEvent.DOWNLOAD_COMMITTED)
                } catch (e: Exception) { runCatching { dao.advanceIncomingMms(id, "DOWNLOADING", "DOWNLOAD_FAILED", null, claimed.attempt) } } finally { payload?.fill(0) }
            }
        }?.let { return it }
        val pipe = ParcelFileDescriptor.createReliablePipe()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch { writePayloadToPipe(context, pipe, dao, id, claimed) }
        return pipe[1]
    }
}
