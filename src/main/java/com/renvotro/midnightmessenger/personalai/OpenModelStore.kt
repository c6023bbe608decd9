package com.renvotro.midnightmessenger.personalai

import android.content.Context
import java.io.File

/**
 * Decides whether a file on disk is the model we think it is.
 *
 * The verified marker carries the digest that was checked, because the catalog's
 * copy can change under a file that was downloaded honestly.
 */
class OpenModelStore(private val root: File) {
    /**
     * noBackupFilesDir keeps the large model files out of device backups.
     */
    constructor(context: Context) : this(
        File(File(context.applicationContext.noBackupFilesDir, "personal-ai-v1"), "models"),
    )

    val directory: File get() = root

    fun file(model: OpenModel): File = File(root, model.fileName)
    fun partFile(model: OpenModel): File = File(root, "${model.fileName}.part")

    private fun mark(model: OpenModel): File = File(root, "${model.fileName}.verified")

    /** The on-disk path, only when the bytes are present and check out. */
    fun installed(model: OpenModel): File? {
        val file = file(model)
        // The cheap size check runs before the marker is read.
        if (!file.isFile || file.length() != model.size) return null

        val recorded = runCatching { mark(model).readText().trim() }.getOrNull()
        if (recorded != model.sha256) return null // Never verified, or verified against another digest.

        return file
    }

    fun isInstalled(model: OpenModel): Boolean = installed(model) != null

    /** Verify [part]'s bytes and, only then, make it the model. */
    fun install(model: OpenModel, part: File): Boolean {
        // The full hash is computed only when the size already matches.
        val ok = part.isFile && part.length() == model.size &&
            part.inputStream().use { personalAiSha256(it) } == model.sha256
        if (!ok) {
            part.delete()
            return false
        }

        val destination = file(model)
        destination.parentFile?.mkdirs()
        // The old file and marker go first, so a new file is never paired with a stale marker.
        destination.delete()
        mark(model).delete()
        if (!part.renameTo(destination)) {
            part.delete()
            return false
        }
        // A failed marker write is ignored here. The check below then reports false.
        runCatching { mark(model).writeText(model.sha256) }
        return installed(model) != null
    }

    fun usedBytes(): Long = root.listFiles()?.sumOf { if (it.isFile) it.length() else 0L } ?: 0

    fun deleteAll() { root.deleteRecursively() }
}
