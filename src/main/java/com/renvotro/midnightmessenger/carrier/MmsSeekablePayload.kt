/*
 * Wraps an outgoing MMS body of 1 to 5,000,000 bytes so it can be read by offset. Close zeroes the
 * array passed to the constructor itself, not a copy, and any later size or read call throws.
 */
package com.renvotro.midnightmessenger.carrier

import java.io.IOException

/**
 * Seekable, bounded MMS body. Reads are synchronized and take an explicit
 * offset; there is no mutable seek position.
 */
class MmsSeekablePayload(private val bytes: ByteArray) : AutoCloseable {
    init {
        require(bytes.isNotEmpty() && bytes.size <= 5_000_000)
    }

    @Synchronized
    @Throws(IOException::class)
    fun size(): Long {
        if (closed) throw IOException("MMS payload closed")
        return bytes.size.toLong()
    }

    @Synchronized
    @Throws(IOException::class)
    fun read(offset: Long, count: Int, target: ByteArray): Int {
        if (closed || offset < 0 || count < 0 || count > target.size) {
            throw IOException("Invalid MMS read")
        }
        // Reading at or past the end returns 0 instead of throwing.
        if (offset >= bytes.size) return 0
        val start = offset.toInt()
        // Near the end the read is short: with 1,000 bytes, offset 900 and count 256 copy 100.
        val copied = minOf(count, bytes.size - start)
        // Data always lands at index 0 of target, whatever the offset.
        bytes.copyInto(target, destinationOffset = 0, startIndex = start, endIndex = start + copied)
        return copied
    }

    private var closed = false

    @Synchronized
    override fun close() {
        closed = true
        bytes.fill(0)
    }

    /**
     * Printing the object never shows its content.
     */
    override fun toString(): String = "MmsSeekablePayload(redacted)"
}
