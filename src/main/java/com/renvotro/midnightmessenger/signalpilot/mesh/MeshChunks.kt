package com.renvotro.midnightmessenger.signalpilot.mesh

import java.io.ByteArrayOutputStream

/**
 * Splits a mesh frame into chunks and reassembles them on the far side. Each chunk starts
 * with a one-byte flag; [LAST] marks the final chunk, so frames of any length cross
 * without length prefixes.
 */
object MeshChunks {
    const val LAST = 0x80

    /**
     * Split [frame] into chunks of at most [maxChunk] bytes (at least 20). An empty frame
     * becomes a single chunk holding only the [LAST] flag.
     */
    fun split(frame: ByteArray, maxChunk: Int): List<ByteArray> {
        require(maxChunk >= 20)
        // One byte per chunk is the flag. A 40-byte frame with maxChunk 20 becomes slices of 19,
        // 19 and 2 bytes.
        val slice = maxChunk - 1
        if (frame.isEmpty()) return listOf(byteArrayOf(LAST.toByte()))
        val out = ArrayList<ByteArray>()
        var offset = 0
        while (offset < frame.size) {
            val end = minOf(frame.size, offset + slice)
            val flag = if (end == frame.size) LAST else 0
            out += byteArrayOf(flag.toByte()) + frame.copyOfRange(offset, end)
            offset = end
        }
        return out
    }

    /**
     * Stateful reassembler. The buffer is bounded at 16640 bytes to defend against a peer
     * that streams continuation chunks without [LAST].
     */
    class Reassembler {
        private val buffer = ByteArrayOutputStream()

        /** Feed one chunk; returns the complete frame when this chunk ends one. */
        @Throws(MeshFormatException::class)
        fun add(chunk: ByteArray): ByteArray? {
            if (chunk.isEmpty()) throw MeshFormatException("empty chunk")
            // The size check runs before writing. On overflow the partial frame is discarded, so
            // the next chunk starts a fresh frame.
            if (buffer.size() + chunk.size - 1 > 16640) {
                buffer.reset()
                throw MeshFormatException("frame too large")
            }
            buffer.write(chunk, 1, chunk.size - 1)
            // Only the LAST bit is tested, and any other flag bits are ignored.
            if (chunk[0].toInt() and LAST == 0) return null
            return buffer.toByteArray().also { buffer.reset() }
        }
    }
}
