/*
 * Persists a single optional cleanup cursor as a small encrypted AtomicFile. write serializes the
 * cursor as a versioned, newline-separated string, encrypts it and commits it. read reverses these
 * steps, and a missing file, or any failure while reading, decrypting or parsing, gives null.
 */
package com.renvotro.midnightmessenger.data

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.InputStream

private const val MAX_ENCRYPTED_CURSOR_SIZE = 4096

class AndroidMessageCleanupCursor(
    private val file: AtomicFile,
    private val cipher: InboxFieldCipher,
) {
    constructor(context: Context) : this(
        file = AtomicFile(File(context.noBackupFilesDir, "message-cleanup-cursor.enc")),
        cipher = AndroidInboxCipher("midnight_select_cleanup_cursor_v1"),
    )

    fun read(): MessageCleanupCursor? {
        if (!file.baseFile.exists() && !File(file.baseFile.path + ".bak").exists()) {
            return null
        }
        return runCatching {
            val encoded = file.openRead().use(::readBytesBounded)
            try {
                val parts = cipher.decrypt(encoded).split('\n')
                require(parts.first() == "1")
                when (parts.size) {
                    1 -> null
                    3 -> MessageCleanupCursor(parts[1].toLong(), parts[2])
                    else -> throw IllegalArgumentException()
                }
            } finally {
                encoded.fill(0)
            }
        }.getOrNull()
    }

    fun write(cursor: MessageCleanupCursor?) {
        val encoded = cipher.encrypt(
            if (cursor == null) "1" else "1\n${cursor.time}\n${cursor.id}",
        )
        try {
            val output = file.startWrite()
            try {
                output.write(encoded)
                file.finishWrite(output)
            } catch (error: Exception) {
                file.failWrite(output)
                throw error
            }
        } finally {
            encoded.fill(0)
        }
    }

    private fun readBytesBounded(input: InputStream): ByteArray {
        // One byte larger than the cap so an oversized file can be detected: a 5000-byte file
        // fills all 4097 slots, count becomes 4097, and require fails.
        val buffer = ByteArray(MAX_ENCRYPTED_CURSOR_SIZE + 1)
        var count = 0
        while (count < buffer.size) {
            val read = input.read(buffer, count, buffer.size - count)
            if (read < 0) break
            count += read
        }
        require(count <= MAX_ENCRYPTED_CURSOR_SIZE)
        val copy = buffer.copyOf(count)
        // Zeroes the scratch buffer so that only the trimmed copy still holds the ciphertext.
        buffer.fill(0)
        return copy
    }
}
