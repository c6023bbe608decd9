/*
 * Stores AppProtectionSettings as one encrypted file in the no-backup directory, written through
 * AtomicFile so a failed write keeps the previous copy. read returns defaults when nothing is
 * stored; otherwise it reads at most 512 bytes, then decrypts and decodes them. write encodes,
 * encrypts and replaces the file, then asks home widgets to refresh.
 */
package com.renvotro.midnightmessenger.privacy

import android.app.Application
import android.util.AtomicFile
import com.renvotro.midnightmessenger.data.AndroidInboxCipher
import com.renvotro.midnightmessenger.widgets.HomeWidgets
import java.io.File

internal class AndroidAppProtectionStorage(
    private val application: Application,
) : AppProtectionStorage {
    private val file = AtomicFile(File(application.noBackupFilesDir, "app-protection.enc"))
    private val cipher = AndroidInboxCipher("midnight_select_app_protection_v1")

    override fun read(): AppProtectionSettings {
        // Defaults are returned only when neither the file nor AtomicFile's .bak backup exists.
        if (!file.baseFile.exists() && !File(file.baseFile.path + ".bak").exists()) {
            return AppProtectionSettings()
        }
        val encrypted = file.openRead().use { input ->
            // One byte more than the largest accepted file, so oversized files are detected.
            val buffer = ByteArray(513)
            try {
                var length = 0
                while (length < buffer.size) {
                    val read = input.read(buffer, length, buffer.size - length)
                    if (read < 0) break
                    length += read
                }
                // An empty file, or one that fills all 513 bytes, throws IllegalArgumentException.
                require(length in 1..512)
                buffer.copyOf(length)
            } finally {
                // The scratch buffer is zeroed whether or not reading succeeds, so only the
                // trimmed copy survives.
                buffer.fill(0)
            }
        }
        // The ciphertext is zeroed after decoding, even if decryption or decoding throws.
        return try {
            AppProtectionCodec.decode(cipher.decrypt(encrypted))
        } finally { encrypted.fill(0) }
    }

    override fun write(value: AppProtectionSettings) {
        val encoded = cipher.encrypt(AppProtectionCodec.encode(value))
        try {
            val output = file.startWrite()
            try {
                output.write(encoded)
                file.finishWrite(output)
            } catch (error: Exception) {
                // failWrite drops the partial output so the earlier file stays intact, and the
                // error is rethrown.
                file.failWrite(output)
                throw error
            }
        } finally { encoded.fill(0) }
        // This is reached only after a successful write, because a failure rethrows above.
        HomeWidgets.requestRefresh(application)
    }
}
