/*
 * Serves positioned reads from a fixed byte array and zero-fills it on close. Every member is
 * synchronized, so a close cannot run partway through a copy.
 */
package com.renvotro.midnightmessenger.media

/** Exact byte source; close wipes the held bytes. */
class WipingAudioBuffer(private val bytes: ByteArray) : AutoCloseable {
    private var closed = false

    @Synchronized
    fun size(): Long = if (closed) 0 else bytes.size.toLong()

    @Synchronized
    fun read(position: Long, destination: ByteArray, offset: Int, size: Int): Int {
        require(position >= 0 && offset >= 0 && size >= 0 && offset <= destination.size - size)
        if (size == 0) return 0
        // A closed buffer, or a position at or past the end, reports -1 as end of data.
        if (closed || position >= bytes.size) return -1
        // Clamps to the bytes left: for 25 bytes, position 20 and size 10, five are copied.
        val count = minOf(size, bytes.size - position.toInt())
        bytes.copyInto(destination, offset, position.toInt(), position.toInt() + count)
        return count
    }

    @Synchronized
    override fun close() {
        bytes.fill(0)
        closed = true
    }
}
