package com.renvotro.midnightmessenger.signal

/**
 * A picked video: the encoded [bytes] of type [mime], [durationMs] long, with
 * an optional [poster] image.
 */
class ProfileVideo(
    val bytes: ByteArray,
    val mime: String,
    val durationMs: Long,
    val poster: ByteArray?,
)
