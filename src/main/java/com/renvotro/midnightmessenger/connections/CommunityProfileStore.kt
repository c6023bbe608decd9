/*
 * Keeps one CommunityProfile as an encrypted file in no-backup storage, doing all work on the IO
 * dispatcher. write encodes with CommunityProfileCodec, encrypts with AndroidInboxCipher and
 * commits through AtomicFile. read reverses that path and returns a default profile when neither
 * the file nor its backup exists. A shared mutex serializes every read and write, and the byte
 * buffers are zeroed after use.
 */
package com.renvotro.midnightmessenger.connections

import android.content.Context
import android.util.AtomicFile
import com.renvotro.midnightmessenger.data.AndroidInboxCipher
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class CommunityProfileStore(
    private val file: AtomicFile,
    private val cipher: AndroidInboxCipher,
) {
    constructor(context: Context) : this(
        file = AtomicFile(
            File(context.applicationContext.noBackupFilesDir, "community-profile-v1.enc"),
        ),
        cipher = AndroidInboxCipher(KEY_ALIAS),
    )

    suspend fun read(): CommunityProfile = withContext(Dispatchers.IO) {
        mutex.withLock {
            // The .bak path is AtomicFile's backup file, which openRead restores from after an
            // interrupted write, so its presence alone still means saved data exists.
            if (!file.baseFile.exists() && !File("${file.baseFile.path}.bak").exists()) {
                return@withLock CommunityProfile()
            }
            // A file that fills the whole buffer is treated as oversized.
            val encoded = ByteArray(4225)
            try {
                file.openRead().use { input ->
                    var offset = 0
                    // A single read may return fewer bytes than requested, so the loop continues
                    // until the buffer is full or the stream ends.
                    while (offset < encoded.size) {
                        val read = input.read(encoded, offset, encoded.size - offset)
                        if (read < 0) break
                        offset += read
                    }
                    if (offset >= encoded.size) {
                        throw IllegalArgumentException("Invalid profile size")
                    }
                    val ciphertext = encoded.copyOf(offset)
                    try {
                        CommunityProfileCodec.decode(cipher.decrypt(ciphertext))
                    } finally {
                        ciphertext.fill(0)
                    }
                }
            } finally {
                encoded.fill(0)
            }
        }
    }

    suspend fun write(value: CommunityProfile) {
        withContext(Dispatchers.IO) {
            mutex.withLock {
                val encoded = cipher.encrypt(CommunityProfileCodec.encode(value))
                try {
                    val output = file.startWrite()
                    try {
                        output.write(encoded)
                        file.finishWrite(output)
                    } catch (cause: Exception) {
                        // failWrite discards the partial output so the previously committed file
                        // stays in place, and the error is then rethrown to the caller.
                        file.failWrite(output)
                        throw cause
                    }
                } finally {
                    encoded.fill(0)
                }
            }
        }
    }

    companion object {
        /**
         * The mutex is held in the companion object, so every store instance shares it, not just
         * one.
         */
        private val mutex = Mutex()
        private const val KEY_ALIAS = "midnight_select_community_profile_v1"
    }
}
