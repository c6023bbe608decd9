/*
 * Stores the single vault envelope through AtomicFile, refusing to overwrite an existing one and
 * returning null when no copy exists. A companion lock serializes reads and creates across all
 * instances.
 */
package com.renvotro.midnightmessenger.wallet

import android.util.AtomicFile
import java.io.File

class WalletVaultFile(private val file: AtomicFile) {
    fun read(): ByteArray? = synchronized(lock) {
        // Returns null only when the base, .bak and .new files are all absent. Otherwise exactly
        // 64 bytes must be read with nothing after them, and then the header is checked.
        if (!file.baseFile.exists() && !File(file.baseFile.path + ".bak").exists() && !File(file.baseFile.path + ".new").exists()) null else file.openRead().use { input -> val bytes = ByteArray(WalletVaultEnvelope.SIZE); var offset = 0; while (offset < bytes.size) { val read = input.read(bytes, offset, bytes.size - offset); if (read <= 0) throw IllegalStateException("Incomplete vault"); offset += read }; if (input.read() != -1) throw IllegalStateException("Oversized vault"); WalletVaultEnvelope.validate(bytes); bytes }
    }
    fun create(envelope: ByteArray) = synchronized(lock) {
        WalletVaultEnvelope.validate(envelope)
        // A leftover .bak or .new counts as existing, so an interrupted write is never silently
        // replaced.
        if (file.baseFile.exists() || File(file.baseFile.path + ".bak").exists() || File(file.baseFile.path + ".new").exists()) throw IllegalStateException("Vault already exists; no replacement performed")
        val output = file.startWrite(); try { output.write(envelope); file.finishWrite(output) } catch (error: Exception) { file.failWrite(output); throw error }
    }
    companion object { private val lock = Any() }
}
