package com.renvotro.midnightmessenger.signalpilot

import java.security.MessageDigest

/** PoW: leading-zero *bits* of SHA-256(challenge + "." + nonce).
 *  Difficulty is an integer bit count. */
object ProofOfWork {
    const val ALGORITHM = "sha256-leading-zero-bits"
    /** Highest difficulty [solve] accepts. */
    const val MAX_DIFFICULTY = 28

    fun leadingZeroBits(hash: ByteArray): Int {
        var bits = 0
        for (b in hash) {
            // The mask undoes sign extension, so bytes 0x80-0xff count as zero leading zeros.
            val v = b.toInt() and 0xff
            // numberOfLeadingZeros counts over 32 bits; minus 24 leaves the byte's own. Bytes 00
            // 1f give 8 + 3 = 11.
            if (v != 0) { bits += Integer.numberOfLeadingZeros(v) - 24; break }
            bits += 8
        }
        return bits
    }

    fun check(challenge: String, nonce: String, difficulty: Int): Boolean {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("$challenge.$nonce".toByteArray())
        return leadingZeroBits(digest) >= difficulty
    }

    /** Brute-force a valid nonce, or null if cancelled / out of budget. */
    fun solve(
        challenge: String,
        difficulty: Int,
        maxTries: Long = 1L shl 30,
        cancelled: () -> Boolean = { false },
    ): String? {
        // Zero difficulty is rejected here, though check would pass any hash at zero.
        require(difficulty in 1..MAX_DIFFICULTY) { "difficulty out of range" }
        val md = MessageDigest.getInstance("SHA-256")
        val prefix = "$challenge.".toByteArray()
        for (n in 0 until maxTries) {
            // Poll the cancel flag once every 4096 tries.
            if ((n and 0xFFF) == 0L && cancelled()) return null
            md.update(prefix)
            val nonceBytes = n.toString().toByteArray(Charsets.US_ASCII)
            md.update(nonceBytes)
            // digest() resets md, so each try hashes prefix plus nonce from scratch.
            if (leadingZeroBits(md.digest()) >= difficulty) return n.toString()
        }
        return null
    }
}
