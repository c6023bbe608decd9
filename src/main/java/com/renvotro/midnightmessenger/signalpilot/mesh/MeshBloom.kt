/*
 * Summarizes envelope ids as a Bloom filter: summary sizes the bit array and adds each id, and
 * mightContain tests ids against the same bits, both picking positions through index.
 */
package com.renvotro.midnightmessenger.signalpilot.mesh

/**
 * Compact Bloom-filter summary of envelope ids.
 */
class MeshBloom(
    val bits: ByteArray,
    val hashes: Int,
) {
    private val bitCount = bits.size.toLong() * 8

    /**
     * Double hashing: h1 and h2 are the id's first two big-endian 32-bit words, so ids need at
     * least 8 bytes; h2 is forced odd.
     */
    private fun index(id: ByteArray, i: Int): Int {
        val h1 = ((id[0].toLong() and 0xFF) shl 24) or
            ((id[1].toLong() and 0xFF) shl 16) or
            ((id[2].toLong() and 0xFF) shl 8) or
            (id[3].toLong() and 0xFF)
        val h2 = (((id[4].toLong() and 0xFF) shl 24) or
            ((id[5].toLong() and 0xFF) shl 16) or
            ((id[6].toLong() and 0xFF) shl 8) or
            (id[7].toLong() and 0xFF)) or 1
        return (((h1 + i.toLong() * h2) % bitCount).toInt())
    }

    fun add(id: ByteArray) {
        if (bitCount == 0L) return
        repeat(hashes) {
            val bit = index(id, it)
            // The byte is bit ushr 3 and the bit within it is bit and 7, counted from the least
            // significant; bit 13 sets 0x20 in byte 1.
            bits[bit ushr 3] = (bits[bit ushr 3].toInt() or (1 shl (bit and 7))).toByte()
        }
    }

    /** False is definite absence. True may be a false positive. */
    fun mightContain(id: ByteArray): Boolean {
        if (bitCount == 0L || hashes == 0) return false
        repeat(hashes) {
            val bit = index(id, it)
            if (bits[bit ushr 3].toInt() and (1 shl (bit and 7)) == 0) return false
        }
        return true
    }

    fun clear() = bits.fill(0)

    companion object {
        val EMPTY = MeshBloom(ByteArray(0), 0)

        /** About 10 bits per id, clamped to 64..2048 bytes, with 7 hashes. */
        fun summary(ids: List<ByteArray>): MeshBloom {
            if (ids.isEmpty()) return EMPTY
            // Ten ids give 13 bytes, raised to 64; 100 ids give 125 bytes, or 1000 bits.
            val bits = ((ids.size * 10 + 7) / 8).coerceIn(64, 2048)
            return MeshBloom(ByteArray(bits), 7).also { bloom -> ids.forEach(bloom::add) }
        }
    }
}
