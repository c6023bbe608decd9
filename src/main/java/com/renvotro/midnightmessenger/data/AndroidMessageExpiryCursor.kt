/*
 * Stores a map of message expiry positions, keyed by string, in one encrypted AtomicFile. read
 * loads the file under a size cap, decrypts it and decodes it with MessageExpiryCursorCodec; it
 * returns an empty map if the file is absent or any step fails. write encodes, encrypts and
 * commits the whole map at once, replacing the previous contents.
 */
package com.renvotro.midnightmessenger.data

import android.content.Context
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File

private const val MAX_ENCRYPTED_CURSORS_SIZE = 2_000_128

class AndroidMessageExpiryCursor(
    private val file: AtomicFile,
    private val cipher: InboxFieldCipher,
) : MessageExpiryCursorStorage {
    constructor(context: Context) : this(
        file = AtomicFile(File(context.noBackupFilesDir, "message-expiry-cursors.enc")),
        cipher = AndroidInboxCipher("midnight_select_expiry_cursors_v1"),
    )

    override fun read(): Map<String, MessageExpiryPosition> {
        if (!file.baseFile.exists() && !File(file.baseFile.path + ".bak").exists()) {
            return emptyMap()
        }
        return runCatching {
            val encoded = file.openRead().use { input ->
                val result = ByteArrayOutputStream()
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                try {
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        // Checked before each append, so the collected total never exceeds the
                        // cap; crossing the cap throws, and runCatching turns that into an empty
                        // map.
                        require(result.size() + count <= MAX_ENCRYPTED_CURSORS_SIZE)
                        result.write(buffer, 0, count)
                    }
                } finally {
                    buffer.fill(0)
                }
                result.toByteArray()
            }
            try {
                MessageExpiryCursorCodec.decode(cipher.decrypt(encoded))
            } finally {
                encoded.fill(0)
            }
        }.getOrDefault(emptyMap())
    }

    override fun write(entries: Map<String, MessageExpiryPosition>) {
        val encoded = cipher.encrypt(MessageExpiryCursorCodec.encode(entries))
        try {
            val output = file.startWrite()
            try {
                output.write(encoded)
                file.finishWrite(output)
            } catch (error: Exception) {
                // failWrite drops the partial output so the previous file stays intact, then the
                // error reaches the caller.
                file.failWrite(output)
                throw error
            }
        } finally {
            encoded.fill(0)
        }
    }
}
