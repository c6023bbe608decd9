package com.renvotro.midnightmessenger

import android.net.Uri
import com.renvotro.midnightmessenger.carrier.CarrierImageTranscoder
import com.renvotro.midnightmessenger.carrier.EncryptedMmsStagingStore
import com.renvotro.midnightmessenger.carrier.MediaAttachmentProcessor
import com.renvotro.midnightmessenger.carrier.MmsMediaWorkScheduler
import com.renvotro.midnightmessenger.carrier.MmsPayloadBudget
import com.renvotro.midnightmessenger.carrier.MmsPayloadBudgetPolicy
import com.renvotro.midnightmessenger.carrier.StagedMmsPayload
import com.renvotro.midnightmessenger.data.MmsTransactionRepository
import com.renvotro.midnightmessenger.messaging.MediaQuality
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Held while a photo is fitted to what is left of the carrier limit and registered. */
private val imageFitting = Mutex()

/** Stages one picked media file into private, bounded MMS records. */
internal class MmsAttachmentStaging(
    private val activity: MainActivity,
    private val subscriptionId: Int?,
    private val uri: Uri,
    private val mediaProcessor: MediaAttachmentProcessor,
    private val quality: MediaQuality,
    private val mmsRepository: MmsTransactionRepository,
    private val conversationId: String,
    private val imageTranscoder: CarrierImageTranscoder,
    private val mmsStagingDelegate: Lazy<EncryptedMmsStagingStore>,
    private val onResult: (String) -> Unit,
) {
    /**
     * stage() runs on the caller's context. Only the callback is switched to Main.
     */
    suspend fun run() {
        val result = stage()
        withContext(Dispatchers.Main) { activity.deliverMmsResult(onResult, result) }
    }

    private val stagingStore get() = mmsStagingDelegate.value

    /**
     * A failure while resolving the budget or staging the source leaves nothing to clean up
     * and becomes the result directly. Once the source is staged, every later failure first
     * deletes the blobs staged so far and then becomes the result.
     */
    private suspend fun stage(): Result<Pair<String, String>> {
        val budget: MmsPayloadBudget
        val payload: StagedMmsPayload
        try {
            budget = MmsPayloadBudgetPolicy.resolve(activity, subscriptionId)
            // The source is staged with a 50_000_000-byte cap. A failure in either call returns
            // before anything needs deleting.
            payload = stagingStore.stageUri(uri, 50_000_000L)
        } catch (error: Throwable) {
            return Result.failure(error)
        }
        val preview: com.renvotro.midnightmessenger.carrier.MediaPreview
        try {
            preview = mediaProcessor.analyze(uri, payload.mimeType, payload.plaintextBytes, quality)
        } catch (error: Throwable) {
            return cleanup(payload, previewRecord = null, processedRecord = null, error)
        }
        // previewRecord stays null when there is no thumbnail. If staging the preview fails, only
        // the source blob is deleted.
        val previewRecord = preview.thumbnailJpeg?.let {
            try {
                stagingStore.stageBytes(it, "image/jpeg", "private-preview.jpg")
            } catch (error: Throwable) {
                return cleanup(payload, previewRecord = null, processedRecord = null, error)
            }
        }
        // Declared outside the try so the catch can delete a processed blob that was staged before
        // registration failed.
        var processedRecord: StagedMmsPayload? = null
        try {
            val state: String
            if (payload.mimeType.startsWith("video/")) {
                // The row is written before the work is enqueued under payload.id. processedRecord
                // is still null here, so a null processed ID is stored.
                mmsRepository.registerAttachment(conversationId, payload, quality, preview, previewRecord?.id, processedRecord?.id, null, "QUEUED", null, subscriptionId, budget)
                MmsMediaWorkScheduler.enqueueVideo(activity, payload.id)
                state = "QUEUED"
            } else if (payload.mimeType.startsWith("image/")) {
                // The transcoder is given what usableMediaBytes leaves after the files already
                // staged here, which go out in the same message. The resulting JPEG size is what
                // gets recorded. Photos are fitted one at a time, so one picked while the one
                // before is still being fitted sees that one's size.
                imageFitting.withLock {
                    val room = budget.usableMediaBytes - mmsRepository.observeAttachments(conversationId).first().sumOf { it.actualOutputBytes ?: 0L }.toInt()
                    val result = imageTranscoder.transcode(uri, quality, room)
                    processedRecord = stagingStore.stageBytes(result.jpegBytes, "image/jpeg", "carrier-image.jpg")
                    mmsRepository.registerAttachment(conversationId, payload, quality, preview, previewRecord?.id, processedRecord.id, result.jpegBytes.size.toLong(), "READY", null, subscriptionId, budget)
                }
                state = "READY"
            } else {
                // Other types are sent unchanged, so only the size is checked. The test is
                // strictly greater: with usableMediaBytes 300_000, a 300_000-byte file is READY
                // and a 300_001-byte file is TOO_LARGE.
                val tooLarge = payload.plaintextBytes > budget.usableMediaBytes
                val status = if (tooLarge) "TOO_LARGE" else "READY"
                val sourceBytes = if (tooLarge) null else payload.plaintextBytes
                val error = if (tooLarge) "File exceeds the current carrier limit" else null
                mmsRepository.registerAttachment(conversationId, payload, quality, preview, previewRecord?.id, null, sourceBytes, status, error, subscriptionId, budget)
                state = status
            }
            // TOO_LARGE is still a success here. The row stays and nothing is deleted.
            return Result.success(payload.originalName to state)
        } catch (error: Throwable) {
            return cleanup(payload, previewRecord, processedRecord, error)
        }
    }

    /**
     * Deletes the private blobs staged for a file that never became a pending attachment
     * and returns the original failure. A failure while deleting becomes the result instead.
     */
    private fun cleanup(
        source: StagedMmsPayload,
        previewRecord: StagedMmsPayload?,
        processedRecord: StagedMmsPayload?,
        original: Throwable,
    ): Result<Pair<String, String>> = runCatching {
        // A throw from any delete skips the remaining deletes.
        stagingStore.delete(source.id)
        previewRecord?.let { stagingStore.delete(it.id) }
        processedRecord?.let { stagingStore.delete(it.id) }
        // Throwing inside runCatching turns the original error into the returned failure.
        throw original
    }
}
