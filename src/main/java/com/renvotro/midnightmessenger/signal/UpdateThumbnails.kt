/*
 * Turns attachment bytes into small preview bitmaps held in one shared memory cache keyed by the
 * caller's string. load returns a cached bitmap at once. Otherwise it fetches the bytes through
 * the caller's lambda, then on the IO dispatcher either pulls a video frame or passes photos to
 * MediaEditorExport.decodePhoto with 360. Only non-null results are stored, so a failed load is
 * tried again on the next call.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.util.LruCache
import java.io.File
import java.util.UUID
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Preview thumbnails for attachments: a decoded photo or a video frame, scaled down
 * and kept in a memory cache keyed by the caller's key.
 */
object UpdateThumbnails {

    /**
     * Because sizeOf counts bitmap bytes, the limit is 12 MiB of pixel data rather than 12
     * entries, and the least recently used bitmaps are evicted first.
     */
    private val cache = object : LruCache<String, Bitmap>(12 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    fun cached(key: String): Bitmap? = cache.get(key)

    suspend fun load(
        context: Context,
        key: String,
        mime: String?,
        bytes: suspend () -> ByteArray?,
    ): Bitmap? {
        cache.get(key)?.let { return it }
        // A fetch that throws and a fetch that returns null both end here as null, and nothing is
        // cached.
        val data = runCatching { bytes() }.getOrNull() ?: return null
        val bmp = withContext(Dispatchers.IO) {
            if (mime?.startsWith("video/") == true) videoFrame(context, key, data)
            else runCatching { MediaEditorExport.decodePhoto(data, 360) }.getOrNull()
        }
        if (bmp != null) cache.put(key, bmp)
        return bmp
    }

    private fun videoFrame(context: Context, key: String, data: ByteArray): Bitmap? {
        val dir = File(context.cacheDir, "signal-thumb").apply { mkdirs() }
        // toUInt keeps a minus sign out of the hash part; the random part gives each call its own file.
        val tmp = File(dir, "t-${key.hashCode().toUInt()}-${UUID.randomUUID()}.video")
        val mmr = MediaMetadataRetriever()
        return try {
            tmp.writeBytes(data)
            try {
                mmr.setDataSource(tmp.path)
                // 300000 is in microseconds (0.3 s), and CLOSEST_SYNC takes the nearest key frame,
                // which may not fall exactly at that time.
                val frame = mmr.getFrameAtTime(300000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                if (frame != null) {
                    val maxSide = 360f
                    // For example, 1920x1080 gives a scale of 0.1875 and a 360x202 result, while a
                    // frame whose longest side is at most 360 is returned unscaled.
                    val scale = maxSide / max(frame.width, frame.height)
                    if (scale < 1f) {
                        val w = (frame.width * scale).toInt().coerceAtLeast(1)
                        val h = (frame.height * scale).toInt().coerceAtLeast(1)
                        val scaled = Bitmap.createScaledBitmap(frame, w, h, true)
                        if (scaled !== frame) frame.recycle()
                        scaled
                    } else frame
                } else null
            } finally {
                runCatching { mmr.release() }
            }
        } catch (_: Exception) {
            null
        } finally {
            // This runs on success and on failure, so the copied video never stays in the cache
            // directory.
            tmp.delete()
        }
    }
}
