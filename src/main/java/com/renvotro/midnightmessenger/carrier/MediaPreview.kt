/*
 * Analysis result for one attachment; fields are null when that kind of media lacks them.
 */
package com.renvotro.midnightmessenger.carrier

internal data class MediaPreview(
    val width: Int?,
    val height: Int?,
    val durationMillis: Long?,
    val thumbnailJpeg: ByteArray?,
    val estimatedOutputBytes: Long?,
)
