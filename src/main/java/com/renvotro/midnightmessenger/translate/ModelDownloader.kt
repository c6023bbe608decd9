package com.renvotro.midnightmessenger.translate

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Downloads the missing files of each direction one at a time: resumes from a
 * part file when the server honours the Range (206), re-fetches from zero when
 * it does not, and throws a download away the moment it reaches past the size
 * the file declares. The finished bytes are checked by [ModelStore.install].
 */
class ModelDownloader(
    private val store: ModelStore,
    private val fetcher: ModelFetcher = HttpsModelFetcher,
) {
    /**
     * @param progress (bytesDone, bytesTotal), the total summed over the bytes
     * of all [directions].
     */
    suspend fun download(
        directions: List<ModelDirection>,
        progress: (done: Long, total: Long) -> Unit = { _, _ -> },
    ): DownloadResult = withContext(Dispatchers.IO) {
        val total = directions.sumOf { it.bytes }
        var done = 0L
        for (direction in directions) {
            if (store.isInstalled(direction)) {
                done += direction.bytes
                progress(done, total)
                continue
            }
            for (file in direction.files) {
                currentCoroutineContext().ensureActive()
                if (store.verified(direction, file)) {
                    done += file.size
                    progress(done, total)
                    continue
                }
                // Progress inside a file is offset by base, and fileDone already counts resumed
                // bytes. With base 100, 40 bytes resumed and 10 read, it reports 150.
                val base = done
                val result = fetchOne(direction, file) { fileDone ->
                    progress(base + fileDone, total)
                }
                // The first file that fails ends the whole run, and later files and directions are
                // not tried.
                if (result != DownloadResult.Done) return@withContext result
                done = base + file.size
                progress(done, total)
            }
            // If the finish step fails, the run ends as Failed even though every file of the
            // direction is in place.
            if (!store.finish(direction)) return@withContext DownloadResult.Failed
        }
        DownloadResult.Done
    }

    private suspend fun fetchOne(
        direction: ModelDirection,
        file: ModelFile,
        progress: (Long) -> Unit,
    ): DownloadResult {
        val part = store.partFile(direction, file)
        part.parentFile?.mkdirs()
        // A part that is already at full size can't be resumed; start over.
        if (part.length() >= file.size) part.delete()
        // This is read after the delete, so a part that was at full size resumes from zero.
        val resumed = part.length()

        val opened = try {
            fetcher.open(file.url, offset = resumed)
        } catch (e: Exception) {
            return DownloadResult.Failed
        }
        opened.use { response ->
            val append = when {
                // Bytes are appended only when a part exists and the server answered the Range
                // with 206.
                response.code == 206 && resumed > 0L -> true
                response.code == 200 -> false // server ignored the Range: overwrite from zero
                else -> return DownloadResult.Failed
            }
            try {
                // When copy aborts past the limit it deletes the part, so the length check below
                // returns Failed and the next try starts from zero.
                copy(response.body, part, append, file.size, progress)
            } catch (e: IOException) {
                // Running out of space is recognised only by the ENOSPC text in the exception
                // message.
                return if (e.message?.contains("ENOSPC") == true) DownloadResult.NoSpace
                else DownloadResult.Failed
            }
        }
        // A copy that stopped short is not complete; keep the part for a later resume.
        if (part.length() < file.size) return DownloadResult.Failed
        return if (store.install(direction, file, part)) DownloadResult.Done
        else DownloadResult.ChecksumMismatch
    }

    /** Writes the body to [part], aborting - and discarding the part - past [limit]. */
    private suspend fun copy(
        input: InputStream,
        part: File,
        append: Boolean,
        limit: Long,
        progress: (Long) -> Unit,
    ) {
        FileOutputStream(part, append).use { out ->
            var written = if (append) part.length() else 0L
            val buffer = ByteArray(64 * 1024)
            while (true) {
                // Cancellation here is not an IOException, so it escapes the catch and the part is
                // kept for a later resume.
                currentCoroutineContext().ensureActive()
                val n = input.read(buffer)
                if (n < 0) break
                written += n
                // This is checked before writing, so the chunk that overflows never reaches disk.
                if (written > limit) {
                    // The declared digest can never be right for a longer file;
                    // nothing is gained by keeping what we have.
                    out.close()
                    part.delete()
                    return
                }
                out.write(buffer, 0, n)
                progress(written)
            }
        }
    }

    companion object {
        /**
         * Returns why a download should not start, or null when it may: no
         * usable network, or a metered non-Wi-Fi network while [allowMobile]
         * is off.
         */
        fun networkCheck(context: Context, allowMobile: Boolean): DownloadResult? {
            val cm = context.getSystemService(ConnectivityManager::class.java)
                ?: return DownloadResult.NoNetwork
            val network = cm.activeNetwork ?: return DownloadResult.NoNetwork
            val caps = cm.getNetworkCapabilities(network) ?: return DownloadResult.NoNetwork
            if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                return DownloadResult.NoNetwork
            }
            // Unmetered or Wi-Fi networks pass whatever allowMobile says, so only metered
            // non-Wi-Fi networks depend on it.
            if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                allowMobile
            ) {
                return null
            }
            return DownloadResult.NeedsWifi
        }
    }
}
