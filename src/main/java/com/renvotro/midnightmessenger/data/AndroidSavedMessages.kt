/*
 * Provides one process-wide saved-messages repository whose data lives in an encrypted file in the
 * no-backup directory. get builds the repository lazily under a lock and hands it a Storage plus a
 * shared IO scope. Storage reads the whole file into memory up to a size cap, decrypts it with the
 * inbox cipher and decodes a SavedLibrary. Writes encode, encrypt and commit through AtomicFile.
 * The ciphertext arrays and the read buffer are zero-filled after use.
 */
package com.renvotro.midnightmessenger.data

import android.content.Context
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object AndroidSavedMessages {
    /**
     * Volatile so that a repository published inside the lock is seen by threads taking the
     * unlocked fast path.
     */
    @Volatile private var instance: SavedMessagesRepository? = null
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others in this shared
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * The second null check inside the lock stops two racing callers from each building a
     * repository, and applicationContext avoids holding a short-lived context.
     */
    fun get(context: Context): SavedMessagesRepository =
        instance ?: synchronized(this) {
            instance ?: SavedMessagesRepository(
                Storage(context.applicationContext),
                scope,
            ).also { instance = it }
        }

    class Storage(
        private val file: AtomicFile,
        private val cipher: InboxFieldCipher,
    ) : SavedMessagesStorage {
        constructor(context: Context) : this(
            AtomicFile(File(context.noBackupFilesDir, "saved-messages.enc")),
            AndroidInboxCipher(KEY_ALIAS),
        )

        override fun read(): Map<SavedMessageRef, Long> = readLibrary().entries

        override fun readLibrary(): SavedLibrary {
            // AtomicFile may leave only its ".bak" copy after an interrupted write.
            if (!file.baseFile.exists() && !File("${file.baseFile.path}.bak").exists()) {
                // With neither file present nothing has been saved yet, so an empty library is
                // returned instead of failing.
                return SavedLibrary()
            }
            val encrypted = file.openRead().use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(4096)
                try {
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        // Checked before the write, so output never exceeds the cap. For example,
                        // at 1,198,080 bytes a further 4,096-byte read would make 1,202,176, which
                        // is over 1,200,128 and throws IllegalArgumentException.
                        require(output.size() + read <= MAX_ENCRYPTED_SIZE)
                        output.write(buffer, 0, read)
                    }
                } finally {
                    // Runs even when the size check throws, so the buffer is always cleared.
                    buffer.fill(0)
                }
                output.toByteArray()
            }
            return try {
                // Any decrypt or decode failure propagates to the caller after the finally clears
                // the ciphertext.
                SavedLibraryCodec.decode(cipher.decrypt(encrypted))
            } finally {
                encrypted.fill(0)
            }
        }

        /**
         * Replaces the stored library with one built from only these entries.
         */
        override fun write(entries: Map<SavedMessageRef, Long>) =
            writeLibrary(SavedLibrary(entries = entries))

        override fun writeLibrary(value: SavedLibrary) {
            val encrypted = cipher.encrypt(SavedLibraryCodec.encode(value))
            try {
                val output = file.startWrite()
                try {
                    output.write(encrypted)
                    // A successful finishWrite commits the new file in place of the old one.
                    file.finishWrite(output)
                } catch (error: Exception) {
                    // failWrite discards the partial write and keeps the previous file, and the
                    // error is then rethrown.
                    file.failWrite(output)
                    throw error
                }
            } finally {
                // Clears the ciphertext whether or not the commit succeeded.
                encrypted.fill(0)
            }
        }
    }

    private const val KEY_ALIAS = "midnight_select_saved_messages_v1"
    private const val MAX_ENCRYPTED_SIZE = 1_200_128
}
