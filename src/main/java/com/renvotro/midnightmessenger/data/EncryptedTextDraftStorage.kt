/*
 * Keeps one encrypted text draft per id as a file in the given directory, sealed and opened
 * through an InboxFieldCipher. Writes go through AtomicFile so a finished write replaces the
 * earlier draft whole, and both paths cap size and zero their byte buffers afterwards.
 */
package com.renvotro.midnightmessenger.data

import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest

class EncryptedTextDraftStorage(
    private val directory: File,
    private val cipher: InboxFieldCipher
) : TextDraftStorage {
    // Draft files are named by the hex SHA-256 of the draft id.
    internal fun file(id: String): AtomicFile {
        require(id.isNotBlank() && id.length <= 256)
        check(directory.isDirectory || directory.mkdirs())
        val digest = MessageDigest.getInstance("SHA-256").digest(id.toByteArray(Charsets.UTF_8))
        // Masking with 255 turns a signed byte such as -1 into ff, so the 32-byte digest gives a
        // fixed 64-character name.
        val name = digest.joinToString("") { "%02x".format(it.toInt() and 255) }
        return AtomicFile(File(directory, "$name.enc"))
    }

    override fun read(id: String): String = file(id).let { atomic ->
        if (!atomic.baseFile.exists() && !File(atomic.baseFile.path + ".bak").exists()) return ""
        val bytes = atomic.openRead().use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(4096)
            try {
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    // In 4096-byte chunks, a full 25th chunk would reach 102400 and throw.
                    require(output.size() + count <= MAX_DRAFT_BYTES)
                    output.write(buffer, 0, count)
                }
                output.toByteArray()
            } finally {
                buffer.fill(0)
            }
        }
        try {
            cipher.decrypt(bytes).also { require(it.length <= MAX_DRAFT_CHARACTERS) }
        } finally {
            bytes.fill(0)
        }
    }

    override fun write(id: String, text: String) = require(text.length <= MAX_DRAFT_CHARACTERS).let {
        val atomic = file(id)
        val encrypted = cipher.encrypt(text)
        try {
            val output = atomic.startWrite()
            try {
                output.write(encrypted)
                atomic.finishWrite(output)
            } catch (throwable: Exception) {
                atomic.failWrite(output)
                throw throwable
            }
        } finally {
            encrypted.fill(0)
        }
    }

    private companion object {
        const val MAX_DRAFT_BYTES = 100_000
        const val MAX_DRAFT_CHARACTERS = 10_000
    }
}
