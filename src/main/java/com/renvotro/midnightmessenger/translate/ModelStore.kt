package com.renvotro.midnightmessenger.translate

import android.content.Context
import java.io.File
import java.io.FileInputStream

/**
 * On-disk layout under `noBackupFilesDir`:
 *
 *   translation-models-v1/<direction>/<file>   model files from the manifest
 *   translation-models-v1/<direction>/.ok      completion stamp
 *
 * - one folder per direction;
 * - completeness rides a single `.ok` marker containing a fingerprint of the
 *   manifest values; a partial download, a changed size/hash, or a model
 *   version change are all treated as not installed.
 */
class ModelStore(private val root: File) {
    /** Production: a folder under the app's no-backup storage. */
    constructor(context: Context) : this(
        File(context.applicationContext.noBackupFilesDir, FOLDER),
    )

    fun directory(direction: ModelDirection): File = File(root, direction.id)

    fun path(direction: ModelDirection, file: ModelFile): File =
        File(directory(direction), file.name)

    private fun mark(direction: ModelDirection) = File(directory(direction), ".ok")

    /** Verified-complete check: stamp matches the manifest and every file's size. */
    fun isInstalled(direction: ModelDirection): Boolean {
        val stamp = mark(direction)
        if (!stamp.isFile) return false
        // A stamp that can't be read counts as not installed; it must match markText exactly, so a
        // version or hash change invalidates the direction.
        if (runCatching { stamp.readText() }.getOrNull() != markText(direction)) return false
        return direction.files.all { file ->
            val target = path(direction, file)
            // Only sizes are checked here; hashes are checked once, by install or verified.
            target.isFile && target.length() == file.size
        }
    }

    fun isInstalled(pack: LanguagePack): Boolean = pack.directions.all(::isInstalled)

    /** Bytes currently on disk for a direction. */
    fun installedBytes(direction: ModelDirection): Long =
        directory(direction).listFiles()?.sumOf { f -> if (f.isFile) f.length() else 0L } ?: 0L

    /**
     * Move a downloaded temp file into place after size *and* digest check.
     * A file whose content does not hash to the manifest value is deleted and
     * the install fails.
     */
    fun install(direction: ModelDirection, file: ModelFile, part: File): Boolean {
        // The size check comes first, so a file of the wrong length is never hashed.
        val ok = part.isFile && part.length() == file.size &&
            FileInputStream(part).use { sha256Hex(it) } == file.sha256
        if (!ok) {
            part.delete()
            return false
        }
        val target = path(direction, file)
        target.parentFile?.mkdirs()
        // The old file is removed first because renameTo may not replace an existing file.
        target.delete()
        if (!part.renameTo(target)) {
            // The part file is also dropped when the move fails, so a retry starts a fresh
            // download.
            part.delete()
            return false
        }
        return true
    }

    /**
     * True when an already-saved file still exists in place with the manifest
     * size and hash; a mismatching file is deleted.
     */
    fun verified(direction: ModelDirection, file: ModelFile): Boolean {
        val target = path(direction, file)
        if (!target.isFile) return false
        val ok = target.length() == file.size &&
            FileInputStream(target).use { sha256Hex(it) } == file.sha256
        if (!ok) target.delete()
        return ok
    }

    /** Stamp a direction complete once all its files are present. */
    fun finish(direction: ModelDirection): Boolean {
        val allPresent = direction.files.all { file ->
            val target = path(direction, file)
            target.isFile && target.length() == file.size
        }
        if (!allPresent) return false
        // A failed write is ignored; the isInstalled re-read below then returns false.
        runCatching { mark(direction).writeText(markText(direction)) }
        return isInstalled(direction)
    }

    /**
     * The part file sits in the direction folder, so delete(direction) removes it and
     * installedBytes counts it.
     */
    fun partFile(direction: ModelDirection, file: ModelFile) =
        File(directory(direction), file.name + ".part")

    /** Remove a direction's files. */
    fun delete(direction: ModelDirection) {
        // This also removes the .ok stamp, so the direction reads as not installed.
        directory(direction).deleteRecursively()
    }

    fun delete(pack: LanguagePack) {
        pack.directions.forEach { delete(it) }
    }

    fun deleteAll() {
        root.deleteRecursively()
    }

    /**
     * For version 3 and two files, the stamp is "3\n<type> <sha>\n<type> <sha>" with no trailing
     * newline.
     */
    companion object {
        const val FOLDER = "translation-models-v1"

        /** Exact stamp content; any version/hash change invalidates installs. */
        fun markText(direction: ModelDirection): String =
            "${direction.version}\n" +
                direction.files.joinToString("\n") { "${it.type} ${it.sha256}" }
    }
}
