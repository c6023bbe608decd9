package com.renvotro.midnightmessenger.signalpilot.mesh

import java.nio.ByteBuffer

/**
 * Deterministic [MeshRandom] for tests:
 * SHA-256(personalization ‖ seed ‖ counter) expanded lazily into an
 * effectively infinite stream, so any consumption pattern replays identically
 * from the seed.
 *
 * Uses only [MeshWire.sha256]; this is a deterministic PRNG, not a
 * committed-value hash.
 */
class TestMeshRandom(private val seed: Long) : MeshRandom {
    /**
     * The block starts empty, so the first call to next() hashes counter 0 before returning any
     * byte.
     */
    private var block = ByteArray(0)
    private var pos = 0
    private var counter = 0L

    private fun next(): Int {
        if (pos == block.size) {
            block = MeshWire.sha256(
                "carriermsg/mesh-test-random/v1".encodeToByteArray(),
                ByteBuffer.allocate(Long.SIZE_BYTES * 2).putLong(seed).putLong(counter).array(),
            )
            counter++
            pos = 0
        }
        // The mask keeps each byte in 0..255 rather than sign-extending negative bytes.
        return block[pos++].toInt() and 0xFF
    }

    override fun nextBytes(bytes: ByteArray) {
        for (i in bytes.indices) bytes[i] = next().toByte()
    }

    override fun nextInt(bound: Int): Int {
        require(bound >= 1)
        // Four bytes are packed big-endian into an unsigned 32-bit value held in a Long. For
        // example, bytes 00 00 01 05 give 261, and a bound of 10 then returns 1.
        val v = (next().toLong() shl 24) or (next().toLong() shl 16) or
            (next().toLong() shl 8) or next().toLong()
        return (v % bound).toInt()
    }
}
