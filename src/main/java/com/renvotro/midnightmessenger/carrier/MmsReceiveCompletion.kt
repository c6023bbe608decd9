package com.renvotro.midnightmessenger.carrier

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.renvotro.midnightmessenger.data.AndroidInboxCipher
import com.renvotro.midnightmessenger.data.EncryptedInboxDatabase

/**
 * Finishes one platform MMS download attempt: on the platform's result (or the 35-minute
 * deadline) it decodes the staged PDU and saves the message, or records why the attempt failed.
 * Input: "id", "attempt", "succeeded", and "failure" or "timeout". A result for an older attempt
 * changes nothing.
 */
class MmsReceiveCompletion(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        val id = inputData.getString("id") ?: return Result.failure()
        val attempt = inputData.getInt("attempt", -1)
        val succeeded = inputData.getBoolean("succeeded", false)
        val timeout = inputData.getBoolean("timeout", false)
        val dao = EncryptedInboxDatabase.get(applicationContext).inboxDao()
        val row = dao.mmsTransaction(id) ?: return Result.success()
        if (row.direction != PlatformMmsReceiver.DIRECTION || row.attempt != attempt) return Result.success()
        val store = EncryptedMmsStagingStore(applicationContext)
        if (!succeeded && !(timeout && row.state == "DOWNLOADED")) {
            if (!MmsRecoveryPolicy.acceptsFailure(row.state)) return Result.success()
            val next = MmsRecoveryPolicy.failureState(row.state, row.stagedPayloadId, inputData.getString("failure"))
            // Only a save failure keeps its payload, so saving can be tried again without a download.
            val kept = row.stagedPayloadId.takeIf { next == "DOWNLOAD_SAVE_FAILED" }
            if (dao.advanceIncomingMms(id, row.state, next, kept, attempt) == 1 && kept == null) {
                row.stagedPayloadId?.let(store::deleteIfPresent)
            }
            return Result.success()
        }
        // The platform can report success before the written PDU is committed; wait for it.
        if (MmsRecoveryPolicy.waitForCommit(row.state)) return Result.retry()
        if (row.state != "DOWNLOADED") return Result.success()
        val payloadId = row.stagedPayloadId
        if (payloadId == null) {
            dao.advanceIncomingMms(id, "DOWNLOADED", MmsReceiveResult.bounded(null), null, attempt)
            return Result.success()
        }
        val decoded = runCatching {
            val bytes = store.readBytes(payloadId, IncomingMmsCodec.MAX_PDU)
            try {
                IncomingMmsCodec.decode(bytes)
            } finally {
                bytes.fill(0)
            }
        }.getOrElse {
            // A group message or a format this app does not open stays unsupported.
            if (dao.advanceIncomingMms(id, "DOWNLOADED", "DOWNLOAD_UNSUPPORTED", null, attempt) == 1) store.deleteIfPresent(payloadId)
            return Result.success()
        }
        if (dao.advanceIncomingMms(id, "DOWNLOADED", "RECEIVED", payloadId, attempt) != 1) return Result.success()
        val saved = DecodedMmsLocalPersister(dao, AndroidInboxCipher(), store).persist(
            decoded,
            providerMessageId = null,
            transactionId = id,
            threadId = row.conversationId?.removePrefix("carrier:")?.toLongOrNull(),
            attempt = attempt,
        )
        if (saved.isFailure) {
            dao.advanceIncomingMms(id, "RECEIVED", "DOWNLOAD_SAVE_FAILED", payloadId, attempt)
            return Result.success()
        }
        // The message and its parts are saved on their own, so the raw PDU is no longer needed.
        if (dao.advanceIncomingMms(id, "RECEIVED", "RECEIVED", null, attempt) == 1) store.deleteIfPresent(payloadId)
        return Result.success()
    }
}
