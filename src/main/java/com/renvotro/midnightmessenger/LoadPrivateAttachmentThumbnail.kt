/*
 * Decodes an attachment preview from bytes supplied by the caller's loader, and zeroes those bytes
 * once decoding finishes.
 */
package com.renvotro.midnightmessenger

import android.graphics.BitmapFactory

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/**
 * Loads and decodes the preview for an attachment through the caller's payload loader, then wipes the loaded bytes.
 */
internal suspend fun loadPrivateAttachmentThumbnail(
    previewPayloadId: String?,
    loadPreview: suspend (String) -> ByteArray?,
): ImageBitmap? {
    // A null payload id and a null loader result both return null without decoding anything.
    val payloadId = previewPayloadId ?: return null
    val bytes = loadPreview(payloadId) ?: return null
    return try {
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
    } finally {
        // The buffer is zeroed in place whether decoding succeeds, returns null or throws.
        bytes.fill(0)
    }
}
