/*
 * Holds one process-wide private-chat-links repository and its encrypted file storage. get creates
 * the repository lazily under a lock, with a shared IO scope and a Storage tied to the application
 * context. Storage keeps the whole link map in a single AtomicFile. read decrypts it and decodes
 * it with PrivateChatLinksCodec, write encodes, encrypts and commits it, and byte buffers are
 * zeroed after use.
 */
package com.renvotro.midnightmessenger.data

import android.content.Context
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object AndroidPrivateChatLinks {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile
    private var instance: PrivateChatLinksRepository? = null

    fun get(context: Context): PrivateChatLinksRepository = instance ?: synchronized(this) {
        instance ?: PrivateChatLinksRepository(
            storage = Storage(context.applicationContext),
            scope = scope,
        ).also { instance = it }
    }

    class Storage(
        private val file: AtomicFile,
        private val cipher: AndroidInboxCipher,
    ) : PrivateChatLinksStorage {
        constructor(context: Context) : this(
            file = AtomicFile(File(context.noBackupFilesDir, "private-chat-links.enc")),
            cipher = AndroidInboxCipher("midnight_select_private_chat_links_v1"),
        )

        override fun read(): Map<String, PrivateChatLink> {
            // Neither the base file nor AtomicFile's .bak backup exists, so nothing was ever saved
            // and the map is empty.
            if (!file.baseFile.exists() && !File(file.baseFile.path + ".bak").exists()) {
                return emptyMap()
            }
            val encoded = file.openRead().use { input ->
                val bytes = ByteArrayOutputStream()
                val chunk = ByteArray(4096)
                while (true) {
                    val count = input.read(chunk)
                    if (count < 0) break
                    // Exceeding the cap throws IllegalArgumentException to the caller; unlike the
                    // expiry cursor storage, this read does not catch failures.
                    require(bytes.size() + count <= MAX_ENCRYPTED_LINKS_SIZE)
                    bytes.write(chunk, 0, count)
                }
                chunk.fill(0)
                bytes.toByteArray()
            }
            try {
                return PrivateChatLinksCodec.decode(cipher.decrypt(encoded))
            } finally {
                encoded.fill(0)
            }
        }

        override fun write(entries: Map<String, PrivateChatLink>) {
            val encoded = cipher.encrypt(PrivateChatLinksCodec.encode(entries))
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
    }

    private const val MAX_ENCRYPTED_LINKS_SIZE = 200_128
}
