package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.media.MediaMetadataRetriever
import com.renvotro.midnightmessenger.signalpilot.GifResult
import com.renvotro.midnightmessenger.signalpilot.GifSearchProvider
import java.io.File
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Decoded frames of GIF previews, keyed by GIF id. An MP4 rendition is sampled into up to 30
 * frames; otherwise the still is decoded to a single frame.
 */
object GifFrames {

    private class Clip(val frames: List<Bitmap>, val frameMs: Long)

    private val clips = ConcurrentHashMap<String, Clip>()

    fun frame(gifId: String, timeMs: Long): Bitmap? {
        val clip = clips[gifId] ?: return null
        if (clip.frames.isEmpty()) return null
        /**
         * Loops the clip: with 12 frames of 100 ms, 2550 ms gives frame 25 % 12 = 1.
         */
        val index = (timeMs / clip.frameMs % clip.frames.size).toInt()
        return clip.frames[index]
    }

    fun has(gifId: String) = clips.containsKey(gifId)

    /** Drops every decoded frame. */
    fun clear() = clips.clear()

    /**
     * Decodes the clip behind [gif], keyed by its id so re-opening the same preview is free.
     * Falls back to the still when the looping media cannot be decoded. Returns the display aspect.
     */
    fun load(context: Context, provider: GifSearchProvider, gif: GifResult): Float {
        if (!clips.containsKey(gif.id)) {
            val frames = mutableListOf<Bitmap>()
            var frameMs = 100L
            // Frames decoded before a failure are kept, and the still is used only if none were.
            gif.mp4?.let { mp4 ->
                runCatching {
                    val dir = File(context.noBackupFilesDir, "editor").apply { mkdirs() }
                    val file = File(dir, "gif-${UUID.randomUUID()}.mp4")
                    try {
                        file.writeBytes(provider.media(mp4))
                        val retriever = MediaMetadataRetriever()
                        try {
                            retriever.setDataSource(file.path)
                            val durationMs = retriever
                                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                                ?.toLongOrNull() ?: 0L
                            // One frame per 100 ms, capped at 30: 1200 ms gives 12 frames, and
                            // 5000 ms gives 30 frames of 166 ms. A missing duration gives one
                            // frame.
                            val count = (durationMs / 100L).toInt().coerceIn(1, 30)
                            // The 40 ms floor keeps frameMs above zero for the division in frame.
                            frameMs = (durationMs / count).coerceAtLeast(40L)
                            for (i in 0 until count) {
                                // getFrameAtTime takes microseconds.
                                retriever.getFrameAtTime(
                                    i * frameMs * 1000L,
                                    MediaMetadataRetriever.OPTION_CLOSEST
                                )?.let { frames.add(shrink(it, 360)) }
                            }
                        } finally {
                            runCatching { retriever.release() }
                        }
                    } finally {
                        // The temporary copy is deleted even when decoding fails.
                        file.delete()
                    }
                }
            }
            if (frames.isEmpty()) {
                frames.add(
                    ImageDecoder.decodeBitmap(
                        ImageDecoder.createSource(ByteBuffer.wrap(
                            provider.media(gif.still ?: gif.send)
                        ))
                    ) { decoder, _, _ -> decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE }
                        .let { shrink(it, 360) }
                )
            }
            clips[gif.id] = Clip(frames, frameMs)
        }
        // A zero height counts as 1, so the aspect never divides by zero.
        return gif.width.toFloat() / gif.height.coerceAtLeast(1)
    }

    /** Scales a frame down so its longest side is at most [max]. */
    private fun shrink(b: Bitmap, max: Int): Bitmap {
        val longest = maxOf(b.width, b.height)
        // Never upscales: a bitmap that already fits is returned as is.
        if (longest <= max) return b
        val scale = max.toFloat() / longest
        return Bitmap.createScaledBitmap(
            b,
            (b.width * scale).toInt().coerceAtLeast(1),
            (b.height * scale).toInt().coerceAtLeast(1),
            true
        )
    }
}
