package com.renvotro.midnightmessenger.signal

/**
 * One photo or video in the composer: the immutable original, the edited result (or null), and
 * the caption for that item. [key] is a stable identity for item-keyed UI (caption slots).
 */
data class DraftItem(
    val key: String,
    val source: PreparedMedia,
    val edited: PreparedMedia?,
    val caption: String,
) {
    /**
     * The edited copy wins when present, and source stays as it was.
     */
    val media: PreparedMedia get() = edited ?: source
    /**
     * This is taken from the source mime even when an edited copy exists.
     */
    val isVideo: Boolean get() = source.mime.startsWith("video/")
}
