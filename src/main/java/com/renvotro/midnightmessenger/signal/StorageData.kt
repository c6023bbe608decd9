package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.wallet.MidnightNetworkConfig
import java.io.File
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

/**
 * Measures what takes up space in the app and clears old cache files.
 *
 * The functions below take injected [File] roots instead of resolving them
 * themselves. [measure] splits the data directory into [Category] buckets;
 * [clearCache] deletes only files that [isClearableCacheFile] accepts, and
 * never anything under a protected top-level cache entry.
 */
object StorageData {

    /** Engine account-scoped dir name inside the no-backup directory. */
    const val ACCOUNT_DIR = "signal-lab"

    /** Attachment blobs inside [ACCOUNT_DIR]. */
    const val ATTACHMENTS_DIR = "attachments"

    /** Mesh blob store inside [ACCOUNT_DIR]. */
    const val MESH_DIR = "mesh-blobs"

    /** Minimum age before a file inside one of [CACHE_DIRS] counts as clearable. */
    const val COPY_AGE_MS = 60_000L

    /** Minimum age before a temp file (see [TEMP_PREFIXES]) counts as clearable. */
    const val TEMP_AGE_MS = 60L * 60L * 1_000L

    val CACHE_DIRS = setOf(
        "signal-play",
        "signal-thumb",
        "community-images",
    )

    val TEMP_PREFIXES = listOf("voice-", "play-", "send-")

    /** Names of protected entries in the no-backup directory. */
    val PROTECTED_NO_BACKUP = setOf(
        ACCOUNT_DIR,
        "scheduled-messages.enc",
        "scheduled-media",
        "keepsakes_v1.bin",
        "chat-folders.enc",
    )

    /** Wallet directories of the configured networks plus standalone and test wallet entries. */
    fun isWalletEntry(name: String): Boolean =
        MidnightNetworkConfig.ALL.any { name == it.walletDirectory } ||
            name.startsWith("standalone-cardano") ||
            name.startsWith("standalone-midnight") ||
            name.startsWith("cardano-") ||
            name.startsWith("midnight-") && name.endsWith("-test-v1")

    /** The backup-share cache is never cleared. */
    fun isProtectedCache(name: String): Boolean =
        name == "backup-share"

    /**
     * Files inside one of [CACHE_DIRS] are clearable once older than [COPY_AGE_MS];
     * other top-level cache files only if they carry a temp prefix and are older
     * than [TEMP_AGE_MS].
     */
    fun isClearableCacheFile(
        topName: String,
        isTopDirectory: Boolean,
        fileName: String,
        ageMs: Long,
    ): Boolean {
        if (isProtectedCache(topName)) return false
        // A file inside an allowed cache directory is judged by age alone, and its own name is
        // ignored. A top-level directory outside CACHE_DIRS is never clearable.
        if (isTopDirectory) return topName in CACHE_DIRS && ageMs >= COPY_AGE_MS
        // For a loose top-level file, topName and fileName are the same. For example,
        // "voice-1.m4a" that is 30 minutes old is kept, but at 2 hours (over 3,600,000 ms) it is
        // cleared.
        return TEMP_PREFIXES.any { fileName.startsWith(it) } && ageMs >= TEMP_AGE_MS
    }

    data class Usage(
        /** Bytes per category; categories without any bytes are left out. */
        val bytes: Map<Category, Long>,
        /** Bytes/files in the cache that [clearCache] would delete. */
        val clearableCacheBytes: Long,
        val clearableCacheFiles: Int,
    ) {
        val total: Long get() = bytes.values.sum()

        /**
         * Categories that were left out report 0.
         */
        fun of(category: Category): Long = bytes[category] ?: 0L
    }

    enum class Category { CHAT_MEDIA, CACHE, TRANSLATION, PERSONAL_AI, WALLET, MESH, APP, OTHER }

    fun clearCache(cache: File, now: Long): Long {
        var reclaimed = 0L
        // A missing or unreadable cache directory yields an empty list and reclaims 0.
        for (top in cache.listFiles().orEmpty()) {
            val topName = top.name
            if (isProtectedCache(topName)) continue
            val topIsDir = top.isDirectory
            // Directories outside CACHE_DIRS are not walked at all. isClearableCacheFile would
            // reject their files anyway, so measure reaches the same result.
            if (topIsDir && topName !in CACHE_DIRS) continue
            forEachFile(top) {
                file,
                bytes,
                modifiedAtMs,
                ->
                if (isClearableCacheFile(topName, topIsDir, file.name, now - modifiedAtMs) &&
                    file.delete()
                ) {
                    // Bytes are counted only after a successful delete, so files that cannot be
                    // deleted do not inflate the total.
                    reclaimed += bytes
                }
            }
        }
        return reclaimed
    }

    fun measure(
        dataDir: File,
        noBackup: File,
        cache: File,
        translationRoot: File,
        personalAiModels: File,
        now: Long,
        appBytes: Long?,
    ): Usage {
        val signalDir = File(noBackup, ACCOUNT_DIR)
        val attachments = size(File(signalDir, ATTACHMENTS_DIR))
        val mesh = size(File(signalDir, MESH_DIR))
        val translation = size(translationRoot)
        val aiModelBytes = size(personalAiModels)
        val wallet = noBackup.listFiles().orEmpty()
            .filter { isWalletEntry(it.name) }
            .sumOf { size(it) }

        // Only the cache files clearCache would delete count towards the cache category.
        var clearable = 0L
        var clearableFiles = 0
        for (top in cache.listFiles().orEmpty()) {
            forEachFile(top) { file, bytes, modifiedAtMs ->
                if (isClearableCacheFile(top.name, top.isDirectory, file.name, now - modifiedAtMs)) {
                    clearable += bytes
                    clearableFiles++
                }
            }
        }

        // Everything in the data directory not covered by the categories above.
        val other = (size(dataDir) - listOf(attachments, mesh, translation, aiModelBytes, wallet, clearable).sum())
            .coerceAtLeast(0L)

        // Insertion order is kept, so iterating over bytes follows the order of the measurePut
        // calls below.
        val bytes = linkedMapOf<Category, Long>()
        fun measurePut(category: Category, value: Long) {
            if (value > 0L) bytes[category] = value
        }
        measurePut(Category.CHAT_MEDIA, attachments)
        measurePut(Category.CACHE, clearable)
        measurePut(Category.TRANSLATION, translation)
        measurePut(Category.PERSONAL_AI, aiModelBytes)
        measurePut(Category.WALLET, wallet)
        measurePut(Category.MESH, mesh)
        // A null appBytes leaves APP out. APP is never subtracted from OTHER.
        appBytes?.let { measurePut(Category.APP, it) }
        measurePut(Category.OTHER, other)
        return Usage(bytes, clearable, clearableFiles)
    }

    /** Recursive; symlinks are never followed. */
    fun size(root: File): Long {
        var total = 0L
        forEachFile(root) { _, bytes, _ -> total += bytes }
        return total
    }

    /** Calls [visit] with each regular file, its size and its last-modified time; errors are skipped. */
    private fun forEachFile(
        root: File,
        visit: (File, Long, Long) -> Unit,
    ) {
        val rootPath = root.toPath()
        // A symlinked root exists here but is not followed during the walk. It is not a regular
        // file, so it contributes zero.
        if (!Files.exists(rootPath, LinkOption.NOFOLLOW_LINKS)) return
        // An exception thrown inside visit ends the whole walk silently, and the totals so far
        // stay partial.
        runCatching {
            Files.walkFileTree(
                rootPath,
                object : SimpleFileVisitor<Path>() {
                    override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                        if (attrs.isRegularFile) {
                            visit(
                                file.toFile(),
                                attrs.size(),
                                attrs.lastModifiedTime().toMillis(),
                            )
                        }
                        return FileVisitResult.CONTINUE
                    }

                    // Unreadable entries are skipped, so the walk does not abort on them.
                    override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult =
                        FileVisitResult.CONTINUE
                },
            )
        }
    }
}
