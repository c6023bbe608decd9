/*
 * Persists map sharing preferences as an encrypted file in the app's no-backup directory. read and
 * write run on the IO dispatcher and serialize on one mutex shared by all instances in the
 * process. write encodes the preferences, encrypts them and commits the result through AtomicFile.
 * read returns default preferences when no stored file is found; otherwise it decrypts and decodes
 * the file, letting size, cipher and codec errors propagate.
 */
package com.renvotro.midnightmessenger.location

import android.content.Context
import android.util.AtomicFile
import com.renvotro.midnightmessenger.data.AndroidInboxCipher
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MapSharingPreferenceStore(context: Context) {
    private val file = AtomicFile(
        File(context.applicationContext.noBackupFilesDir, "map-privacy-v1.enc")
    )
    private val cipher =
        AndroidInboxCipher("midnight_select_map_preferences_v1")

    suspend fun read(): MapSharingPreferences = withContext(Dispatchers.IO) {
        lock.withLock {
            if (!file.baseFile.exists() && !File(file.baseFile.path + "").exists()) {
                return@withLock MapSharingPreferences()
            }
            file.openRead().use { stream ->
                val encrypted = stream.readBounded(
                    8192 + 1
                )
                MapSharingPreferenceCodec.decode(cipher.decrypt(encrypted))
            }
        }
    }

    suspend fun write(value: MapSharingPreferences) = withContext(Dispatchers.IO) {
        lock.withLock {
            val blob = cipher.encrypt(MapSharingPreferenceCodec.encode(value))
            val output = file.startWrite()
            try {
                output.write(blob)
                file.finishWrite(output)
            } catch (failure: Exception) {
                // failWrite discards the partially written new file, so the previously committed
                // contents remain, and the error is then rethrown.
                file.failWrite(output)
                throw failure
            }
        }
    }

    /**
     * Fills the buffer until it is full or the stream ends; for example, a 9000-byte file stops at
     * 8193 bytes and throws, while a 500-byte file returns a 500-byte copy.
     */
    private fun java.io.InputStream.readBounded(limit: Int): ByteArray {
        val buffer = ByteArray(limit)
        var total = 0
        while (total < buffer.size) {
            val read = read(buffer, total, buffer.size - total)
            if (read < 0) break
            total += read
        }
        if (total > 8192) {
            throw IOException("Invalid map preference size")
        }
        return buffer.copyOf(total)
    }

    companion object {
        /**
         * Kept in the companion object so that every store instance shares one lock over the same
         * file.
         */
        private val lock = Mutex()
    }
}
