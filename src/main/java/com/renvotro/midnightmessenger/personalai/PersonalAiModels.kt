/*
 * Hashes a stream in 256 KiB chunks to hex SHA-256, and rounds byte counts to decimal megabytes.
 */
package com.renvotro.midnightmessenger.personalai

import java.io.InputStream
import java.security.MessageDigest

/** Streams the input and returns its lowercase hex SHA-256. */
fun personalAiSha256(input: InputStream): String {
    val digest = MessageDigest.getInstance("SHA-256")
    val buffer = ByteArray(256 * 1024)
    while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        digest.update(buffer, 0, read)
    }
    return digest.digest().joinToString("") { "%02x".format(it) }
}

/**
 * Adding half a million rounds half up: 1,499,999 bytes gives 1, 1,500,000 gives 2.
 */
fun personalAiMegabytes(bytes: Long): Long = (bytes + 500_000L) / 1_000_000L
