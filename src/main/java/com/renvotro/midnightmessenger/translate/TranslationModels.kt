package com.renvotro.midnightmessenger.translate

import java.io.InputStream
import java.security.MessageDigest

/**
 * SHA-256 of a stream as lowercase hex, read in 64 KiB chunks so a large file is
 * never held in memory whole.
 */
fun sha256Hex(input: InputStream): String {
    val digest = MessageDigest.getInstance("SHA-256")
    val buffer = ByteArray(65_536)
    while (true) {
        val read = input.read(buffer)
        // read returns -1 only at end of stream; a zero-byte read just loops.
        if (read < 0) break
        digest.update(buffer, 0, read)
    }
    // Each byte becomes two digits, with negative bytes printed unsigned (-1 gives "ff"), so 32
    // bytes make 64 characters.
    return digest.digest().joinToString("") { "%02x".format(it) }
}

/** Bytes as decimal megabytes, rounded to the nearest whole one. */
fun megabytes(bytes: Long): Long = (bytes + 500_000) / 1_000_000
