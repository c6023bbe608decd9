package com.renvotro.midnightmessenger

import com.renvotro.midnightmessenger.carrier.EncryptedMmsStagingStore
import com.renvotro.midnightmessenger.carrier.MmsMediaWorkScheduler
import com.renvotro.midnightmessenger.data.MmsTransactionRepository

/**
 * Cancels the pending work, then removes the attachment row and deletes its staged blobs,
 * keyed by the attachment's own IDs.
 */
internal class MmsAttachmentRemoval(
    private val activity: MainActivity,
    private val attachmentId: String,
    private val mmsRepository: MmsTransactionRepository,
    private val mmsStagingDelegate: Lazy<EncryptedMmsStagingStore>,
) {
    suspend fun run() {
        MmsMediaWorkScheduler.cancel(activity, attachmentId)
        // The preview and processed IDs come only from the removed row, so it must be read before
        // those deletes.
        val ids = mmsRepository.removeAttachment(attachmentId)
        // The source blob is deleted by attachmentId itself.
        stagingStore.delete(attachmentId)
        ids.previewPayloadId?.let(stagingStore::delete)
        ids.processedPayloadId?.let(stagingStore::delete)
    }

    private val stagingStore get() = mmsStagingDelegate.value
}
