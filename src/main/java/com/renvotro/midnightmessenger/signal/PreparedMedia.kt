package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.signalpilot.FileMessages

/** Media prepared for sharing: bytes, MIME type, optional JPEG thumbnail, duration and name. */
class PreparedMedia(
    val bytes: ByteArray,
    val mime: String,
    val thumbnailJpeg: ByteArray?,
    val durationMs: Long?,
    /** Original file name, or null. */
    val name: String? = null,
) {
    /**
     * Re-evaluated from mime on each read; FileMessages decides which types count as files.
     */
    val isFile: Boolean get() = FileMessages.isFileMime(mime)
}
