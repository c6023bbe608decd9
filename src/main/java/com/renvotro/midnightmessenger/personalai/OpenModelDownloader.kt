package com.renvotro.midnightmessenger.personalai

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.StatFs
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * The download steps shared by every screen that fetches an open model. One path,
 * so the resume and the disk check are written once.
 *
 * A reserve is held back on top of the file's own size, so a download never fills
 * the phone to zero.
 *
 * Cancellation works because every chunk first asks whether the coroutine is still
 * alive.
 */
class OpenModelDownloader(
    private val store: OpenModelStore,
    private val fetcher: OpenModelFetcher = HuggingFaceFetcher,
) {
    /**
     * Resumes from the model's .part file. Failures come back as a result value rather than an
     * exception.
     */
    suspend fun download(
        model: OpenModel,
        progress: (received: Long, total: Long) -> Unit = { _, _ -> },
    ): ModelDownloadResult = withContext(Dispatchers.IO) {
        if (store.isInstalled(model)) {
            progress(model.size, model.size)
            return@withContext ModelDownloadResult.Done
        }

        val part = store.partFile(model)
        part.parentFile?.mkdirs()
        if (part.length() >= model.size) part.delete() // Nothing left to resume: restart.
        val resumeAt = part.length()

        // Only the bytes still to fetch are checked. For example, a 4_000_000_000-byte model with
        // 1_000_000_000 on disk needs 3_000_000_000 plus SPARE_BYTES free.
        val missing = model.size - resumeAt
        if (!enoughSpace(store.directory, missing)) return@withContext ModelDownloadResult.NoSpace

        val response = try {
            fetcher.open(model.url, resumeAt)
        } catch (error: Exception) {
            return@withContext ModelDownloadResult.Failed
        }
        response.use {
            // Appending is right only for 206 Partial Content on a real resume. A 200 carries the
            // whole file, so the part is rewritten from zero.
            val append = it.code == 206 && resumeAt > 0
            if (!append && it.code != 200) return@withContext ModelDownloadResult.Failed

            try {
                copy(it.body, part, append, model.size) { received -> progress(received, model.size) }
            } catch (error: IOException) {
                // A full disk during the write is told apart from other I/O errors by the ENOSPC
                // text in the message.
                return@withContext if (error.message?.contains("ENOSPC") == true) {
                    ModelDownloadResult.NoSpace
                } else {
                    ModelDownloadResult.Failed
                }
            }
        }

        // A stream can end early without an error. The part stays, so the next call resumes from
        // it.
        if (part.length() < model.size) return@withContext ModelDownloadResult.Failed
        // install has already deleted the part when its check fails.
        if (store.install(model, part)) ModelDownloadResult.Done else ModelDownloadResult.ChecksumMismatch
    }

    private suspend fun copy(
        input: InputStream,
        part: File,
        append: Boolean,
        limit: Long,
        progress: (Long) -> Unit,
    ) {
        FileOutputStream(part, append).use { out ->
            var received = if (append) part.length() else 0L
            var lastReported = 0L
            val buffer = ByteArray(256 * 1024)
            while (true) {
                // This runs before every read, so a cancelled job stops within one buffer. The
                // part is kept for a later resume.
                coroutineContext.ensureActive()
                val read = input.read(buffer)
                if (read < 0) break

                received += read
                // A body longer than the model deletes the part. The length check after the copy
                // then reports Failed.
                if (received > limit) {
                    out.close()
                    part.delete()
                    return
                }
                out.write(buffer, 0, read)

                // Progress goes out about once per 1_000_000 bytes, and once more on the last
                // byte.
                if (received - lastReported >= 1_000_000 || received == limit) {
                    lastReported = received
                    progress(received)
                }
            }
        }
    }

    companion object {
        /** A reserve on top of the file's own size. See class docs. */
        const val SPARE_BYTES: Long = 300_000_000L

        fun enoughSpace(directory: File, needed: Long): Boolean {
            directory.mkdirs()
            // If StatFs fails, space counts as unlimited and the check passes.
            val available = runCatching { StatFs(directory.absolutePath).availableBytes }
                .getOrDefault(Long.MAX_VALUE)
            return available >= needed + SPARE_BYTES
        }

        /**
         * The first reason downloading should not start, if any. Metered data is a no
         * unless the owner has said otherwise.
         */
        fun networkCheck(context: Context, allowMobile: Boolean): ModelDownloadResult? {
            val connectivity = context.getSystemService(ConnectivityManager::class.java)
                ?: return ModelDownloadResult.NoNetwork
            val network = connectivity.activeNetwork ?: return ModelDownloadResult.NoNetwork
            val capabilities = connectivity.getNetworkCapabilities(network)
                ?: return ModelDownloadResult.NoNetwork
            if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                return ModelDownloadResult.NoNetwork
            }
            // Wi-Fi counts as unmetered even when it is not flagged NOT_METERED.
            val metered = !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) &&
                !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            return if (metered && !allowMobile) ModelDownloadResult.NeedsWifi else null
        }
    }
}
