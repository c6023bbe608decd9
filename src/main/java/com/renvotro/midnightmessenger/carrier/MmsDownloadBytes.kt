/*
 * Reads a whole input stream into a byte array, capped at a given size, and rejects an empty
 * stream. Once reading ends, it zeroes both the scratch buffer and the accumulated copy.
 */
package com.renvotro.midnightmessenger.carrier

import java.io.ByteArrayOutputStream
import java.io.InputStream

object MmsDownloadBytes {
    fun read(input: InputStream, maximum: Int = 5_000_000): ByteArray {
        // The cap can never be raised above 5,000,000 bytes, whatever the caller passes.
        require(maximum in 1..5_000_000)
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        // Wipes its internal buffer on close so downloaded content does not linger in memory.
        val output = object : ByteArrayOutputStream() {
            override fun close() {
                buf.fill(0)
                super.close()
            }
        }
        try {
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // The sum is done in Long, so it cannot overflow. The check runs before writing,
                // so a stream one byte past the maximum throws without storing that chunk.
                require(output.size().toLong() + read <= maximum)
                output.write(buffer, 0, read)
            }
            // A stream that ends at once is rejected rather than returned as an empty array.
            require(output.size() > 0)
            return output.toByteArray()
        } finally {
            buffer.fill(0)
            output.close()
        }
    }
}
