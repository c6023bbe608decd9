/*
 * Serves a staged outgoing MMS payload to the platform as a read-only file, addressed by a URI on
 * the authority <package>.mms-send with the path send/<uuid>. openFile checks the URI shape and
 * the id, then loads the transaction from EncryptedInboxDatabase on the IO dispatcher. It requires
 * the transaction to be a platform outgoing send that PlatformMmsPolicy still allows to be read,
 * and reads its staged bytes capped at MAX_BYTES. It records the open in MmsTransportHealth. It
 * then returns either a descriptor from MmsCarrierFile.open or a pipe fed by MmsPipeWriter.
 */
package com.renvotro.midnightmessenger.carrier

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import com.renvotro.midnightmessenger.data.EncryptedInboxDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import java.io.FileNotFoundException
import java.util.UUID

internal class PlatformMmsContentProvider : ContentProvider() {
    override fun onCreate(): Boolean = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Nothing = throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Nothing = throw UnsupportedOperationException()
    override fun getType(uri: Uri): String = "application/vnd.wap.mms-message"

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        val itemContext = requireNotNull(context)
        if (mode != "r" || uri.authority != "${itemContext.packageName}.mms-send" || uri.pathSegments.size != 2 || uri.pathSegments[0] != "send") {
            throw FileNotFoundException()
        }
        val id = uri.lastPathSegment ?: throw FileNotFoundException()
        // The round trip accepts only the canonical lowercase UUID text, so an uppercase id that
        // fromString parses but prints in lowercase is rejected, and a parse error becomes false.
        val valid = runCatching { UUID.fromString(id).toString() == id }.getOrDefault(false)
        if (!valid) throw FileNotFoundException()
        // runBlocking keeps openFile synchronous while the database and staging reads run on
        // Dispatchers.IO, and a FileNotFoundException thrown inside propagates out to the caller.
        val bytes = runBlocking(Dispatchers.IO) {
            val item = EncryptedInboxDatabase.get(itemContext).inboxDao().mmsTransaction(id) ?: throw FileNotFoundException()
            if (item.direction != "PLATFORM_OUTGOING" || !PlatformMmsPolicy.readable(item.createdAtMillis, System.currentTimeMillis(), item.state)) {
                throw FileNotFoundException()
            }
            val staging = EncryptedMmsStagingStore(itemContext)
            val payloadId = item.stagedPayloadId ?: throw FileNotFoundException()
            staging.readBytes(payloadId, PlatformMmsPolicy.MAX_BYTES)
        }
        MmsTransportHealth.record(itemContext, MmsTransportEvent.SEND_FILE_OPENED)
        val d = MmsCarrierFile.open(itemContext, bytes)
        // When a descriptor comes back, the local byte array is zeroed before returning. A null
        // result falls back to streaming the same bytes through openPipeHelper.
        if (d != null) { bytes.fill(0); return d }
        return openPipeHelper(uri, getType(uri), null, bytes) { output, _, _, _, payload ->
            MmsPipeWriter.write(ParcelFileDescriptor.AutoCloseOutputStream(output), requireNotNull(payload))
        }
    }
}
