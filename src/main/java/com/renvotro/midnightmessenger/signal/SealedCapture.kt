/*
 * Turns a recorded video into sendable media and writes opened media into the device gallery.
 * video() reads the poster frame, duration and rotation from the recording's descriptor, then
 * copies each video and audio sample unchanged through a MediaExtractor into a MediaMuxer that
 * writes MPEG-4 into a fresh SealedStaging, and reads that staging back as one byte array inside a
 * PreparedMedia. save() inserts a pending MediaStore row, streams the bytes into it and clears the
 * pending flag only after the write succeeds, deleting the row otherwise. The object holds no
 * fields, so calls share no state.
 */
package com.renvotro.midnightmessenger.signal

import android.content.ContentValues
import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import android.os.Build
import android.provider.MediaStore
import java.nio.ByteBuffer

/**
 * Remuxes a recorded video through sealed staging, and saves opened media
 * to the gallery.
 */
object SealedCapture {

    /**
     * Copy the video and audio tracks of [recorded] into a fresh
     * [SealedStaging] (rotation kept) and read the result back once, with a
     * first-frame thumbnail and the duration.
     */
    fun video(context: Context, recorded: SealedStaging): PreparedMedia {
        // The same source descriptor is handed first to the metadata retriever and then to the
        // extractor; only the staging's own descriptor is written to.
        val fd = recorded.pfd.fileDescriptor
        // Poster frame, duration and rotation read straight from the source fd.
        val meta = MediaMetadataRetriever()
        // Declared as vals outside the try so the try assigns each exactly once and the finally
        // can release the retriever before they are used.
        val thumbnail: ByteArray?
        val durationMs: Long?
        val rotation: Int
        try {
            meta.setDataSource(fd)
            // First frame only.
            thumbnail = meta.getFrameAtTime(0)?.let(SignalMediaPrep::thumbnailOf)
            durationMs = meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
            // Missing or non-numeric rotation metadata falls back to 0, so the muxer then gets a
            // zero orientation hint.
            rotation = meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                ?.toIntOrNull() ?: 0
        } finally {
            meta.release()
        }
        // use closes the staging once the block ends, after readAll has copied its contents into a
        // new array; the block's value is that PreparedMedia, and checkNotNull throws when readAll
        // gives null (empty output, output above the cap, or a short read).
        return SealedStaging.open(context).use { staging ->
            val extractor = MediaExtractor()
            // Kept nullable outside the try so the finally releases a muxer only if its
            // constructor succeeded.
            var muxer: MediaMuxer? = null
            try {
                extractor.setDataSource(fd)
                val mux = MediaMuxer(staging.pfd.fileDescriptor, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                muxer = mux
                val tracks = LinkedHashMap<Int, Int>() // extractor track -> muxer track
                // Starts at 1 shl 23 = 8,388,608 bytes and only grows: a track declaring
                // KEY_MAX_INPUT_SIZE 10,000,000 raises it, one declaring 4,096 leaves it
                // unchanged.
                var sampleCapacity = 1 shl 23
                for (i in 0 until extractor.trackCount) {
                    val fmt = extractor.getTrackFormat(i)
                    // Tracks without a MIME, and any track that is neither video nor audio, are
                    // skipped and never selected, so their samples are never read.
                    val mime = fmt.getString(MediaFormat.KEY_MIME) ?: continue
                    if (!mime.startsWith("video/") && !mime.startsWith("audio/")) continue
                    if (fmt.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                        sampleCapacity = maxOf(sampleCapacity, fmt.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE))
                    }
                    // All muxer tracks are added before start(); the map records which muxer index
                    // each selected extractor track writes to.
                    tracks[i] = mux.addTrack(fmt)
                    extractor.selectTrack(i)
                }
                // A source with no usable track throws IllegalStateException here; the finally
                // still releases muxer and extractor, and use closes the staging.
                check(tracks.isNotEmpty())
                // The orientation hint has to be set before start(); it carries the source's
                // rotation over to the copy.
                mux.setOrientationHint(rotation)
                mux.start()
                // One heap buffer is reused for every sample, sized to the largest declared max
                // input size and at least 8,388,608 bytes.
                val buf = ByteBuffer.allocate(sampleCapacity)
                val info = MediaCodec.BufferInfo()
                while (true) {
                    // Samples of all selected tracks come interleaved in extractor order; a
                    // negative size marks the end of the stream.
                    val size = extractor.readSampleData(buf, 0)
                    if (size < 0) break
                    // Offset 0 and size describe the filled part of buf; the extractor's sync flag
                    // becomes the muxer's key-frame flag, and no other flag is passed on.
                    info.set(
                        0,
                        size,
                        extractor.sampleTime,
                        if (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0)
                            MediaCodec.BUFFER_FLAG_KEY_FRAME else 0,
                    )
                    // Only tracks stored in the map were selected, so sampleTrackIndex is always
                    // one of its keys.
                    mux.writeSampleData(tracks.getValue(extractor.sampleTrackIndex), buf, info)
                    extractor.advance()
                }
                // stop() finalizes the MP4 and runs only on the normal path; after an exception
                // the muxer is just released.
                mux.stop()
            } finally {
                // A failing release must not hide the original outcome.
                runCatching { muxer?.release() }
                extractor.release()
            }
            // Read back at most 26,213,376 bytes.
            PreparedMedia(checkNotNull(staging.readAll(26_213_376L)), "video/mp4", thumbnail, durationMs)
        }
    }

    /** Android 10+: MediaStore scoped writes. */
    fun canSave() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    /** Copy opened media into the gallery. False when the gallery refuses;
     *  a half-written entry is removed again. */
    fun save(context: Context, media: PreparedMedia): Boolean {
        // Before Android 10 this returns false without touching MediaStore.
        if (!canSave()) return false
        return try {
            // Any MIME not starting with video/ goes into the Images collection.
            val isVideo = media.mime.startsWith("video/")
            val collection = if (isVideo) {
                MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            } else {
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            }
            val values = ContentValues().apply {
                // The display name joins a fixed prefix, the current epoch milliseconds and the
                // extension MediaViewerRules picks for the MIME.
                put(MediaStore.MediaColumns.DISPLAY_NAME, "CarrierMSG-${System.currentTimeMillis()}.${MediaViewerRules.extension(media.mime)}")
                put(MediaStore.MediaColumns.MIME_TYPE, media.mime)
                put(MediaStore.MediaColumns.RELATIVE_PATH, MediaViewerRules.relativeFolder(media.mime))
                // IS_PENDING = 1 keeps the row pending until the bytes are written and the flag is
                // reset to 0.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            val resolver = context.contentResolver
            // A null insert means the gallery refused the row, so false is returned before any
            // write.
            val uri = resolver.insert(collection, values) ?: return false
            // A null stream, or any exception while opening or writing, becomes false instead of
            // propagating.
            val ok = runCatching {
                resolver.openOutputStream(uri)?.use {
                    it.write(media.bytes)
                    true
                } ?: false
            }.getOrDefault(false)
            if (!ok) {
                // The half-written row is deleted; a failure of that delete is ignored so the
                // result stays false.
                runCatching { resolver.delete(uri, null, null) }
                return false
            }
            // Clearing IS_PENDING ends the pending state once the full byte array has been
            // written.
            resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
            true
        } catch (e: Exception) {
            false
        }
    }
}
