package com.renvotro.midnightmessenger.cherami

import com.renvotro.midnightmessenger.personalai.PersonalAiSealer
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Cher Ami's own sealed file, kept apart from the messages but closed the same
 * way: the PersonalAiSealer, the atomic write, the load-time size cap.
 */
class CherAmiStore(private val directory: File, private val sealer: PersonalAiSealer) {
    class Unreadable : Exception("the Cher Ami file can't be opened")

    private val file get() = File(directory, FILE)

    fun load(): CherAmiState {
        val f = file
        if (!f.exists()) return CherAmiState()
        /**
         * The size cap is checked before any bytes are read, so an oversized file is refused
         * without being loaded into memory.
         */
        if (f.length() > MAX_BYTES) throw Unreadable()
        /**
         * Any failure to open, thrown or null, becomes Unreadable, so callers can't tell a damaged
         * file from a wrong key.
         */
        val plain = runCatching { sealer.open(f.readBytes()) }.getOrNull() ?: throw Unreadable()
        val state = CherAmiState.fromJson(String(plain, Charsets.UTF_8))
        /**
         * The plaintext is cleared before the null check, so it is wiped even when the JSON
         * doesn't parse.
         */
        plain.fill(0)
        return state ?: throw Unreadable()
    }

    /** Atomic replace: a crash mid-write leaves the previous file whole. */
    fun save(state: CherAmiState) {
        directory.mkdirs()
        val plain = state.toJson().toString().toByteArray(Charsets.UTF_8)
        val sealed = try {
            sealer.seal(plain)
        } finally {
            // The finally block wipes the plaintext even when sealing throws.
            plain.fill(0)
        }
        // Over the cap the older half of the transcript is left out, so settings and memory still
        // save.
        if (sealed.size > MAX_BYTES && state.turns.isNotEmpty()) {
            return save(state.copy(turns = state.turns.drop((state.turns.size + 1) / 2)))
        }
        if (sealed.size > MAX_BYTES) throw IOException("Cher Ami file would exceed the size cap")
        val tmp = File(directory, "$FILE.new")
        try {
            FileOutputStream(tmp).use { out ->
                out.write(sealed)
                // The data is synced to disk before the rename, so the renamed file never holds
                // unwritten bytes.
                out.fd.sync()
            }
            if (!tmp.renameTo(file)) {
                // Rename over an existing file can fail; delete it and try once more.
                if (!file.delete() || !tmp.renameTo(file)) throw IOException("rename failed")
            }
        } catch (e: Exception) {
            // The temporary file is removed on any failure, and the original error is rethrown.
            tmp.delete()
            throw e
        }
    }

    /** Removes the sealed file and any leftover temporary file from an unfinished write. */
    fun delete() {
        file.delete()
        File(directory, "$FILE.new").delete()
    }

    companion object {
        const val FILE = "cher-ami.sealed"
        const val MAX_BYTES = 1_048_576

        // Key purpose label for this file.
        val PURPOSE = "carriermsg/cher-ami/v1".toByteArray(Charsets.UTF_8)
    }
}
