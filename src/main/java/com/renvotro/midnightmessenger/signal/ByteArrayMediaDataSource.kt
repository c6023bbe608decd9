package com.renvotro.midnightmessenger.signal

import android.media.MediaDataSource

/**
 * Serves an in-memory byte array to Android's media player.
 *
 * Reads at or past the end return -1 per the [android.media.MediaDataSource]
 * contract.
 *
 * @param bytes the media payload to serve.
 */
class ByteArrayMediaDataSource(private val bytes: ByteArray) : MediaDataSource() {

    override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
        if (position >= bytes.size) return -1
        // Copy no more than what is left. For example, 10 bytes at position 8 with size 4 copies
        // 2.
        val n = minOf(size.toLong(), bytes.size - position).toInt()
        // position fits in an Int here because it is below bytes.size.
        System.arraycopy(bytes, position.toInt(), buffer, offset, n)
        return n
    }

    override fun getSize(): Long = bytes.size.toLong()

    // Nothing to release: the array is only read.
    override fun close() {}
}
