/*
 * Optional preview and processed payload ids; either may be null.
 */
package com.renvotro.midnightmessenger.data

data class AttachmentCleanupIds(
    val previewPayloadId: String?,
    val processedPayloadId: String?,
)
