/*
 * Carries the fields that PrivateAttachmentPolicy inspects; that policy never reads quality.
 */
package com.renvotro.midnightmessenger.messaging

data class PrivateAttachmentEnvelope(
    val attachmentId: String,
    val encryptedPayloadId: String,
    val contentKeyCommitment: String,
    val mimeType: String,
    val plaintextBytes: Long,
    val quality: MediaQuality,
    val metadataStripped: Boolean
)
