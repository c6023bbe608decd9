package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.R

/**
 * Where a local backup can go: file name sanitizing, the share directory, and the
 * share intent, plus the user-facing texts about backup places.
 */
object BackupPlaces {
    /** FileProvider authority suffix appended to the app's package name. */
    private const val AUTHORITY_SUFFIX = ".backup-share"

    /** Share copies at least this old are removed when a new share copy is written. */
    const val SHARE_MAX_AGE_MS = 30L * 60 * 1000

    /** Name of the share directory under cacheDir. */
    const val SHARE_DIR = "backup-share"

    /**
     * Replaces every character other than ASCII letters, digits, '.', '-' and '_' with
     * '-', trims leading and trailing dots and dashes, and caps the name at 80 chars.
     * Falls back to a default name when nothing is left.
     */
    fun safeFileName(name: String): String {
        // `&&` binds tighter than `||`, so letters and digits must also be ASCII. For example, "my
        // backup (1).msbak" becomes "my-backup--1-.msbak".
        val cleaned = name
            .map { if (it.isLetterOrDigit() && it.code < 0x80 || it == '.' || it == '-' || it == '_') it else '-' }
            .joinToString("")
            .trim('.', '-')
            .take(80)
        // Input that is empty, only dots and dashes, or all non-ASCII (e.g. "日本" becomes "--",
        // trimmed away) ends up here.
        return cleaned.ifEmpty { "midnight-select-backup.msbak" }
    }

    /** The directory share copies are written to. */
    fun shareDir(context: android.content.Context): java.io.File =
        java.io.File(context.cacheDir, SHARE_DIR)

    /**
     * Deletes files in [dir] that are at least [maxAgeMs] old. Returns the number of
     * files removed.
     */
    fun cleanShared(dir: java.io.File, now: Long = System.currentTimeMillis(), maxAgeMs: Long = SHARE_MAX_AGE_MS): Int {
        var removed = 0
        // listFiles() returns null for a missing or non-directory path, which counts as zero
        // removals. Subdirectories are never touched.
        for (f in dir.listFiles().orEmpty()) {
            // A copy exactly maxAgeMs old is removed. A lastModified in the future gives a
            // negative age and is kept. Failed deletes are not counted.
            if (f.isFile && now - f.lastModified() >= maxAgeMs && f.delete()) removed++
        }
        return removed
    }

    /**
     * Writes [bytes] into [dir] under a sanitized name, after sweeping stale copies.
     * The write is staged (`<name>.part`, synced) and renamed into place, so a crash
     * mid-write leaves only a `.part` file.
     */
    fun writeShareCopy(dir: java.io.File, fileName: String, bytes: ByteArray, now: Long = System.currentTimeMillis()): java.io.File {
        dir.mkdirs()
        // The sweep also clears `.part` leftovers from earlier crashed writes once they are old
        // enough.
        cleanShared(dir, now)
        val out = java.io.File(dir, safeFileName(fileName))
        val part = java.io.File(dir, out.name + ".part")
        java.io.FileOutputStream(part).use { f ->
            f.write(bytes)
            // Syncing before the rename keeps the final name from ever pointing at unflushed
            // bytes.
            f.fd.sync()
        }
        // renameTo can fail when the target already exists, so the old copy is deleted and the
        // rename retried once. If that also fails, the `.part` stays for a later sweep.
        if (!part.renameTo(out)) {
            out.delete()
            if (!part.renameTo(out)) error("share copy")
        }
        return out
    }
    fun writeShareCopy(context: android.content.Context, fileName: String, bytes: ByteArray): java.io.File =
        writeShareCopy(shareDir(context), fileName, bytes)

    /** The FileProvider authority: the package name plus [AUTHORITY_SUFFIX]. */
    fun authority(context: android.content.Context): String =
        context.packageName + AUTHORITY_SUFFIX

    /**
     * A chooser for sending [file] with ACTION_SEND. The stream is a FileProvider
     * content:// URI with a read grant.
     */
    fun shareIntent(
        context: android.content.Context,
        file: java.io.File,
        mime: String,
        title: String,
    ): android.content.Intent {
        // getUriForFile throws IllegalArgumentException if file is not under a path configured for
        // this authority.
        val uri = androidx.core.content.FileProvider.getUriForFile(context, authority(context), file)
        val send = android.content.Intent(android.content.Intent.ACTION_SEND)
            .setType(mime)
            .putExtra(android.content.Intent.EXTRA_STREAM, uri)
            .putExtra(android.content.Intent.EXTRA_TITLE, file.name)
            .addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The URI also goes on the ClipData so the read grant reaches the receiver.
        send.clipData = android.content.ClipData.newRawUri(file.name, uri)
        // The chooser intent carries the read grant as well as the inner send intent.
        return android.content.Intent.createChooser(send, title)
            .addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    /** Explains where the encrypted backup file can be saved. */
    const val PROTON_NOTE =
        "CarrierMSG saves an encrypted backup file. Pick Proton Drive (needs the Proton Drive app) or any folder. Proton can't read it, and neither can we."

    /** Says that no backup is made or uploaded without the user asking. */
    const val NOT_AUTOMATIC =
        "A backup is made only when you ask for one. Nothing uploads to Proton Drive or Google Drive by itself."

    /** How restore guides the user to finding their file wherever they saved it. */
    const val RESTORE_HINT =
        "Pick the backup file from Google Drive, Proton Drive or a folder. " +
            "If Proton Drive isn't listed, download the file in the Proton Drive app first, then pick it from Downloads."

    /** Localized message shown after a backup file was shared. */
    fun sharedDoneText(context: android.content.Context, fileName: String): String =
        context.getString(R.string.onb_backup_shared_done, fileName)

    /** Context-free English version of [sharedDoneText]. */
    fun sharedDoneText(fileName: String): String =
        "$fileName went to the app you picked. " +
            "Open it (for example Proton Drive) and check the file is there. " +
            "Keep the code apart from the file."

    /**
     * Reads [input] fully, returning null once more than [max] bytes have been read.
     */
    fun readBounded(input: java.io.InputStream, max: Long): ByteArray? {
        val out = java.io.ByteArrayOutputStream()
        val chunk = ByteArray(64 * 1024)
        var total = 0L
        while (true) {
            val n = input.read(chunk)
            if (n < 0) return out.toByteArray()
            total += n
            // The limit is checked before writing, so at most max bytes are buffered. Exactly max
            // bytes still succeeds.
            if (total > max) return null
            out.write(chunk, 0, n)
        }
    }
}
