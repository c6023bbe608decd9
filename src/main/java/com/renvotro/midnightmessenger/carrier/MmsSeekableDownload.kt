/*
 * Collects a platform MMS download into a fixed buffer through offset-based writes, then returns a
 * trimmed copy once. Every method locks on the instance. An invalid write marks the download
 * failed, after which size throws and finish returns null. Finish always closes, which zeroes the
 * buffer, so a second finish also returns null.
 */
package com.renvotro.midnightmessenger.carrier

import java.io.IOException

/**
 * Bounded destination for platform MMS downloads. The size limit is checked
 * before allocation, so one carrier response has a fixed ceiling.
 */
class MmsSeekableDownload(private val maximum: Int = 5_000_000) : AutoCloseable {
    private val bytes = ByteArray(maximum.also { require(it in 1..5_000_000) })
    private var length = 0
    private var failed = false
    private var closed = false

    @Synchronized
    @Throws(IOException::class)
    fun size(): Long {
        if (closed || failed) throw IOException("MMS download closed")
        return length.toLong()
    }

    @Synchronized
    @Throws(IOException::class)
    fun write(offset: Long, count: Int, source: ByteArray): Int {
        // Writes may overwrite or extend the data but never leave a gap. With length 100, offset
        // 100 and count 50 extend it to 150, while offset 101 fails.
        if (closed || failed || offset !in 0..length.toLong() || count !in 0..source.size ||
            offset + count > maximum
        ) {
            failed = true
            throw IOException("Invalid MMS download write")
        }
        val start = offset.toInt()
        source.copyInto(bytes, destinationOffset = start, startIndex = 0, endIndex = count)
        // A write inside the existing data leaves the length unchanged.
        length = maxOf(length, start + count)
        return count
    }

    @Synchronized
    fun finish(): ByteArray? = try {
        if (closed || failed || length == 0) null else bytes.copyOf(length)
    } finally {
        close()
    }

    @Synchronized
    override fun close() {
        closed = true
        bytes.fill(0)
    }
}
