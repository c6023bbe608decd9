package com.renvotro.midnightmessenger.personalai

import android.content.Context
import java.io.File
import java.io.IOException

/**
 * The sealed-at-rest store for Personal AI state — one file in
 * `noBackupFilesDir`, replaced atomically (write a temp, fsync, rename),
 * and loaded and saved whole.
 */
internal class PersonalAiStore(
    private val directory: File,
    private val sealer: PersonalAiSealer
) {
    /** The file exists but can't be opened or parsed. */
    class Unreadable : Exception("the Personal AI file can't be opened")

    constructor(context: Context) : this(
        File(context.applicationContext.noBackupFilesDir, FOLDER),
        KeystorePersonalAiSealer
    )

    private val file get() = File(directory, FILE)

    /**
     * The saved state; a fresh (not-onboarded) state when nothing was
     * saved yet. Throws [Unreadable] when the file is too large, can't
     * be unsealed or can't be parsed. The plaintext buffer is zeroed
     * after parsing.
     */
    @Throws(Unreadable::class)
    fun load(): PersonalAiState {
        if (!file.exists()) return PersonalAiState()
        /**
         * The size is checked before reading, so a file over 256 KiB is refused without being
         * loaded into memory.
         */
        if (file.length() > MAX_BYTES) throw Unreadable()

        val sealed = file.readBytes()
        /**
         * Both a thrown error and a null result from open become Unreadable.
         */
        val plaintext = runCatching { sealer.open(sealed) }.getOrNull() ?: throw Unreadable()
        try {
            return PersonalAiState.fromJson(String(plaintext, Charsets.UTF_8))
                ?: throw Unreadable()
        } finally {
            // This runs even when parsing throws or returns null, so the byte buffer is zeroed on
            // every path.
            plaintext.fill(0)
        }
    }

    /**
     * Seal and atomically replace. The UTF-8 buffer is zeroed once it
     * has been sealed.
     */
    @Suppress("TooGenericExceptionCaught") // clean the temp, then surface it
    fun save(state: PersonalAiState) {
        directory.mkdirs()
        val json = state.toJson().toString()
        val plaintext = json.toByteArray(Charsets.UTF_8)
        val sealed = try {
            sealer.seal(plaintext)
        } finally {
            plaintext.fill(0)
        }

        val temp = File(directory, "$FILE.new")
        try {
            temp.outputStream().use { out ->
                out.write(sealed)
                // The data is synced to disk before the rename, so the live file is never replaced
                // by a partially written one.
                out.fd.sync()
            }
            if (!temp.renameTo(file)) {
                // If renaming over the existing file fails, it is deleted and the rename is tried
                // once more.
                if (!file.delete() || !temp.renameTo(file)) {
                    throw IOException("rename failed")
                }
            }
        } catch (failure: Exception) {
            // The temp file is dropped so a failed save leaves no stray file, then the original
            // error is rethrown.
            temp.delete()
            throw failure
        }
    }

    /** Purge everything: delete the sealed file and drop the keystore key. */
    fun wipe() {
        directory.deleteRecursively()
        sealer.deleteKey()
    }

    companion object {
        const val FOLDER = "personal-ai-v1"
        const val FILE = "profile.sealed"
        const val MAX_BYTES = 256 * 1024
    }
}
