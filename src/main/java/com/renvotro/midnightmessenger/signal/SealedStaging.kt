package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.os.Build
import android.os.ParcelFileDescriptor
import android.system.Os
import android.system.OsConstants
import java.io.Closeable
import java.io.File
import java.util.UUID

/**
 * Scratch storage for captured media: an anonymous memfd on API 30+, else a
 * random-named file under noBackupFilesDir/editor that [close] deletes.
 */
class SealedStaging private constructor(
    val pfd: ParcelFileDescriptor,
    private val file: File?,
) : Closeable {
    val inMemory: Boolean get() = file == null

    /** Everything from 0 up to fstat size, hard-capped; null if empty,
     *  past the cap, or short. Rewinds first. */
    fun readAll(limit: Long): ByteArray? {
        val fd = pfd.fileDescriptor
        val size = Os.fstat(fd).st_size
        // Returns null for an empty or oversized fd before allocating, so limit also bounds the
        // array. toInt is exact only while limit is at most Int.MAX_VALUE.
        if (size <= 0L || size > limit) return null
        // Writers leave the offset at the end of the data, so it is rewound to 0 before reading.
        Os.lseek(fd, 0L, OsConstants.SEEK_SET)
        val target = size.toInt()
        val out = ByteArray(target)
        var read = 0
        while (read < target) {
            val n = Os.read(fd, out, read, target - read)
            // End of file or a zero-byte read stops the loop; a short total returns null below.
            if (n <= 0) break
            read += n
        }
        return if (read == target) out else null
    }

    override fun close() {
        // A failing close is swallowed, so the file delete still runs.
        runCatching { pfd.close() }
        file?.delete()
    }

    companion object {
        fun open(context: Context): SealedStaging {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Any memfd failure falls back to the file path below.
                val dup = runCatching {
                    val fd = Os.memfd_create("carriermsg-capture", 0)
                    try {
                        ParcelFileDescriptor.dup(fd) // wrapper owns the dup
                    } finally {
                        Os.close(fd) // wrapper's dup keeps the backing alive
                    }
                }.getOrNull()
                if (dup != null) return SealedStaging(dup, null)
            }
            // Fallback: a random-named file in noBackupFilesDir (left out of
            // backups), deleted on close.
            val dir = File(context.noBackupFilesDir, "editor")
            dir.mkdirs()
            // The random name keeps concurrent stagings from sharing a file.
            val file = File(dir, "cap-${UUID.randomUUID()}.mp4")
            // TRUNCATE drops any existing content, so readAll sees only what this staging wrote.
            val pfd = ParcelFileDescriptor.open(
                file,
                ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE or
                    ParcelFileDescriptor.MODE_TRUNCATE,
            )
            return SealedStaging(pfd, file)
        }
    }
}
