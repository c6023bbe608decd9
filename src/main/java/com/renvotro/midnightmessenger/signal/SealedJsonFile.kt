package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.util.AtomicFile
import com.renvotro.midnightmessenger.data.AndroidInboxCipher
import java.io.File

/**
 * One sealed JSON file in noBackupFilesDir, encrypted with
 * [AndroidInboxCipher] and rewritten atomically via AtomicFile. A missing
 * file reads as null; an oversized or undecryptable one throws, so callers
 * can tell the two apart.
 */
internal class SealedJsonFile(alias: String, private val name: String) {
    /**
     * The cipher is built on the first read or write, not at construction.
     */
    private val cipher by lazy { AndroidInboxCipher(alias) }

    private fun file(context: Context) =
        AtomicFile(File(context.applicationContext.noBackupFilesDir, name))

    /** null = no file yet. Throws if the record is oversized or cannot be
     *  decrypted. */
    fun read(context: Context): String? {
        val atomic = file(context)
        if (!atomic.baseFile.exists()) return null
        val sealed = atomic.readFully()
        // The size is checked before decryption; an oversized file throws
        // IllegalArgumentException.
        require(sealed.size <= MAX_SEALED_BYTES)
        try {
            return cipher.decrypt(sealed)
        } finally {
            // The sealed bytes are zeroed whether decryption succeeds or throws.
            sealed.fill(0)
        }
    }

    /** Atomic: a crash mid-write leaves the previous record intact. */
    fun write(context: Context, value: String) {
        val sealed = cipher.encrypt(value)
        val atomic = file(context)
        val out = atomic.startWrite()
        try {
            out.write(sealed)
            atomic.finishWrite(out)
        } catch (error: Exception) {
            // failWrite discards the partial write and leaves the base file unchanged. The error
            // is then rethrown.
            atomic.failWrite(out)
            throw error
        } finally {
            // The ciphertext is zeroed on both success and failure.
            sealed.fill(0)
        }
    }

    companion object {
        // Upper bound on a sealed record read back for decryption.
        private const val MAX_SEALED_BYTES = 4 * 1024 * 1024
    }
}
