/*
 * Holds one process-wide locked-chats repository and the encrypted file storage behind it. get
 * builds the repository lazily with double-checked locking, giving it a shared IO scope and a
 * Storage tied to the application context, and peek returns it only if it has already been built.
 * On read, Storage decrypts and decodes the whole file; on write, it encodes, encrypts and commits
 * the file atomically.
 */
package com.renvotro.midnightmessenger.data

import android.content.Context
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object AndroidLockedChats {
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others in this shared scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile
    private var instance: LockedChatsRepository? = null

    fun get(context: Context): LockedChatsRepository {
        instance?.let { return it }
        return synchronized(this) {
            // Checked again under the lock so two racing callers never build two repositories.
            instance ?: LockedChatsRepository(
                storage = Storage(context.applicationContext),
                scope = scope,
            ).also { instance = it }
        }
    }

    fun peek(): LockedChatsRepository? = instance

    class Storage(
        private val file: AtomicFile,
        private val cipher: AndroidInboxCipher,
    ) : LockedChatsStorage {
        constructor(context: Context) : this(
            file = AtomicFile(File(context.noBackupFilesDir, "locked-chats.enc")),
            cipher = AndroidInboxCipher("midnight_select_locked_chats_v1"),
        )

        override fun read(): LockedChatsSettings {
            // AtomicFile restores from its .bak backup on openRead, so saved data exists if either
            // file does; if neither exists, read returns default settings.
            if (!file.baseFile.exists() && !File(file.baseFile.path + ".bak").exists()) {
                return LockedChatsSettings()
            }
            val encoded = file.openRead().use { input ->
                val bytes = ByteArrayOutputStream()
                val chunk = ByteArray(4096)
                while (true) {
                    val count = input.read(chunk)
                    if (count < 0) break
                    // A file over the cap throws IllegalArgumentException out of read rather than
                    // being loaded.
                    require(bytes.size() + count <= MAX_ENCRYPTED_SIZE)
                    bytes.write(chunk, 0, count)
                }
                chunk.fill(0)
                bytes.toByteArray()
            }
            return try {
                LockedChatsCodec.decode(cipher.decrypt(encoded))
            } finally {
                encoded.fill(0)
            }
        }

        override fun write(settings: LockedChatsSettings) {
            val encrypted = cipher.encrypt(LockedChatsCodec.encode(settings))
            try {
                val output = file.startWrite()
                try {
                    output.write(encrypted)
                    file.finishWrite(output)
                } catch (error: Exception) {
                    // failWrite discards the partial output and keeps the previous file before the
                    // error is rethrown.
                    file.failWrite(output)
                    throw error
                }
            } finally {
                encrypted.fill(0)
            }
        }
    }

    private const val MAX_ENCRYPTED_SIZE = 2_000_128
}
