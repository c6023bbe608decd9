/*
 * Checks a private attachment's identifiers, then its size, then its MIME type, then metadata
 * stripping, and returns the first failure. An oversized file that also has unstripped metadata
 * therefore reports INVALID_SIZE.
 */
package com.renvotro.midnightmessenger.messaging

object PrivateAttachmentPolicy {
    const val maximumPlaintextBytes: Long = 2_000_000_000
    private val supportedPrefixes = setOf("image/", "video/", "audio/")
    private val supportedExact = setOf("application/pdf", "text/plain")

    fun evaluate(
        envelope: PrivateAttachmentEnvelope
    ): PrivateAttachmentDecision {
        if (
            envelope.attachmentId.isBlank() ||
            envelope.encryptedPayloadId.isBlank() ||
            envelope.contentKeyCommitment.isBlank()
        ) {
            return PrivateAttachmentDecision.ENCRYPTION_REQUIRED
        }

        // Zero and negative sizes fail, and so do sizes above the limit; a size exactly at the
        // limit passes.
        if (
            envelope.plaintextBytes <= 0 ||
            envelope.plaintextBytes > maximumPlaintextBytes
        ) {
            return PrivateAttachmentDecision.INVALID_SIZE
        }

        // Matching is case-sensitive, so image/png passes but Image/PNG and application/zip fail.
        if (
            supportedPrefixes.none(envelope.mimeType::startsWith) &&
            envelope.mimeType !in supportedExact
        ) {
            return PrivateAttachmentDecision.UNSUPPORTED_TYPE
        }

        if (!envelope.metadataStripped) {
            return PrivateAttachmentDecision.METADATA_MUST_BE_STRIPPED
        }

        return PrivateAttachmentDecision.READY
    }
}
