package com.renvotro.midnightmessenger.signalpilot

/**
 * A reference to an attachment: its [id], MIME type and size, plus an optional thumbnail, clip
 * duration and original file name.
 */
class AttachmentRef(
    val id: String,
    val mime: String,
    val size: Long,
    /** Thumbnail JPEG used as the bubble poster, if any. */
    val thumbnailJpeg: ByteArray?,
    /** Duration of a video or audio clip, so the bubble can show it without buffering. */
    val durationMs: Long?,
    /** The original file name, if any. */
    val name: String? = null,
) {
    /**
     * These prefix checks are case-sensitive, so "Video/mp4" does not count as video.
     */
    val isVideo: Boolean get() = mime.startsWith("video/")
    val isAudio: Boolean get() = mime.startsWith("audio/")
    val isFile: Boolean get() = FileMessages.isFileMime(mime)
}
