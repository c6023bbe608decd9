/*
 * Results of PrivateAttachmentPolicy.evaluate; READY is the only accepting value.
 */
package com.renvotro.midnightmessenger.messaging

enum class PrivateAttachmentDecision {
    READY,
    INVALID_SIZE,
    UNSUPPORTED_TYPE,
    ENCRYPTION_REQUIRED,
    METADATA_MUST_BE_STRIPPED
}
