package com.renvotro.midnightmessenger.carrier

import android.content.Context
import android.os.ParcelFileDescriptor
import com.renvotro.midnightmessenger.data.InboxDao
import com.renvotro.midnightmessenger.data.MmsTransactionEntity
import java.util.concurrent.CancellationException

/**
 * Reads the downloaded PDU the platform writes into the pipe, stages it and moves the claimed
 * download to DOWNLOADED, the same commit the proxy-file path makes. The row changes only while
 * it is still DOWNLOADING for the claimed attempt; any failure marks that attempt DOWNLOAD_FAILED.
 */
internal suspend fun writePayloadToPipe(
    context: Context,
    pipe: Array<ParcelFileDescriptor>,
    dao: InboxDao,
    id: String,
    claimed: MmsTransactionEntity,
) {
    var payload: ByteArray? = null
    try {
        payload = ParcelFileDescriptor.AutoCloseInputStream(pipe[0]).use { MmsDownloadBytes.read(it, IncomingMmsCodec.MAX_PDU) }
        val store = EncryptedMmsStagingStore(context)
        val staged = store.stageBytes(payload, "application/vnd.wap.mms-message", "received.pdu")
        if (dao.advanceIncomingMms(id, "DOWNLOADING", "DOWNLOADED", staged.id, claimed.attempt) != 1) {
            // Another attempt owns the row now, so this copy would be orphaned.
            store.delete(staged.id)
        } else {
            MmsTransportHealth.record(context, MmsTransportEvent.DOWNLOAD_COMMITTED)
        }
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
        runCatching { dao.advanceIncomingMms(id, "DOWNLOADING", "DOWNLOAD_FAILED", null, claimed.attempt) }
    } finally {
        payload?.fill(0)
    }
}
