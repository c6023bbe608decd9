package com.renvotro.midnightmessenger.carrier

import android.net.Uri
import com.renvotro.midnightmessenger.messaging.MediaQuality

/**
 * A picked file on its way to becoming an MMS attachment: analysed by
 * MediaAttachmentProcessor.prepare, then fitted to a line's limit by CarrierImageTranscoder.fit
 * (budget set, and an image re-encoded to fit it), then staged by MmsTransactionRepository.stage.
 */
internal data class PreparedMmsAttachment(
    val uri: Uri,
    val mimeType: String,
    val originalBytes: Long,
    val quality: MediaQuality,
    val preview: MediaPreview,
    val subscriptionId: Int? = null,
    val budget: MmsPayloadBudget? = null,
    val image: TranscodedImage? = null,
)
