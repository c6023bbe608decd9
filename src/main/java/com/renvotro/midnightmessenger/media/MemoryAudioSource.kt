/*
 * Adapts a WipingAudioBuffer to MediaDataSource so a player reads audio from memory; size, reads
 * and closing all go straight to the buffer.
 */
package com.renvotro.midnightmessenger.media

import android.media.MediaDataSource

internal class MemoryAudioSource(
    private val buffer: WipingAudioBuffer,
) : MediaDataSource() {
    override fun getSize(): Long = buffer.size()

    override fun readAt(position: Long, bytes: ByteArray, offset: Int, size: Int): Int =
        buffer.read(position, bytes, offset, size)

    override fun close() = buffer.close()
}
