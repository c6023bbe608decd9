/*
 * Inspects a picked attachment before it is staged: prepare finds its MIME type and byte size,
 * then analyze builds a MediaPreview by type. Images are decoded twice, first for bounds only and
 * then with a sample size, and CarrierImageGeometry orients and flattens the result. Videos are
 * read with MediaMetadataRetriever. Both paths produce a JPEG thumbnail and a size estimate from
 * MediaCompressionPlan, and finally blocks recycle bitmaps and release the retriever.
 */
package com.renvotro.midnightmessenger.carrier

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import com.renvotro.midnightmessenger.messaging.MediaQuality
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException

internal class MediaAttachmentProcessor(private val context: Context) {
    /** Reads the picked file's type and size and analyses it, before anything is staged. */
    fun prepare(uri: Uri, quality: MediaQuality): PreparedMmsAttachment {
        val resolver = context.contentResolver
        // An unknown type falls back to a generic binary type, which analyze treats as neither
        // image nor video.
        val mimeType = resolver.getType(uri) ?: "application/octet-stream"
        // A provider that reports no size is measured by reading the file through.
        val size = runCatching {
            resolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use {
                // A missing row or a null SIZE column yields null and so triggers the read-through
                // fallback; query exceptions are swallowed the same way.
                if (it.moveToFirst() && !it.isNull(0)) it.getLong(0) else null
            }
        }.getOrNull() ?: (resolver.openInputStream(uri) ?: throw FileNotFoundException("Attachment is unavailable")).use { input ->
            val buffer = ByteArray(64 * 1024)
            var total = 0L
            // Counts bytes in 64 KiB chunks until read returns -1, keeping no data.
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                total += read
            }
            total
        }
        return PreparedMmsAttachment(uri, mimeType, size, quality, analyze(uri, mimeType, size, quality))
    }

    fun analyze(
        uri: Uri,
        mimeType: String,
        originalBytes: Long,
        quality: MediaQuality,
    ): MediaPreview = when {
        // A prefix match on the MIME type picks the path; other types get the original size as the
        // estimate, with no preview fields.
        mimeType.startsWith("image/") -> imagePreview(uri, originalBytes, quality)
        mimeType.startsWith("video/") -> videoPreview(uri, originalBytes, quality)
        else -> MediaPreview(null, null, null, null, originalBytes)
    }

    private fun imagePreview(uri: Uri, originalBytes: Long, quality: MediaQuality): MediaPreview {
        // The first pass reads only the header to learn the full dimensions without allocating
        // pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, bounds)
        }
        // An unopenable stream or an unreadable header leaves the bounds non-positive, so this
        // check fails.
        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "Image format could not be decoded" }
        val orientation = CarrierImageGeometry.orientation(context, uri)
        val sampleSize = CarrierImageGeometry.sampleFor(bounds.outWidth, bounds.outHeight, 480)
        var bitmap = context.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sampleSize })
        } ?: throw IllegalArgumentException("Image could not be decoded")
        try {
            // The bitmap is reassigned so that the finally block recycles whichever bitmap is
            // current after orient and flatten.
            bitmap = CarrierImageGeometry.orient(bitmap, orientation)
            bitmap = CarrierImageGeometry.flatten(bitmap)
            // Reported size comes from the full original bounds, swapped when swapsAxes says so,
            // e.g. a 4000x3000 photo then reports 3000x4000.
            val rotated = CarrierImageGeometry.swapsAxes(orientation)
            return MediaPreview(
                width = if (rotated) bounds.outHeight else bounds.outWidth,
                height = if (rotated) bounds.outWidth else bounds.outHeight,
                durationMillis = null,
                thumbnailJpeg = bitmap.toPrivateThumbnail(),
                estimatedOutputBytes = MediaCompressionPlan.estimatedBytes(originalBytes, quality),
            )
        } finally {
            bitmap.recycle()
        }
    }

    private fun videoPreview(uri: Uri, originalBytes: Long, quality: MediaQuality): MediaPreview {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, uri)
            // Missing or non-numeric metadata becomes null rather than failing the preview.
            val width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                ?.toIntOrNull()
            val height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                ?.toIntOrNull()
            val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull()
            // Takes the sync frame closest to time zero, scaled to fit 480 by 480; a null frame
            // leaves the preview without a thumbnail.
            val frame = retriever.getScaledFrameAtTime(
                /* timeUs = */ 0L,
                /* option = */ MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                /* dstWidth = */ 480,
                /* dstHeight = */ 480,
            )
            try {
                return MediaPreview(
                    width = width,
                    height = height,
                    durationMillis = duration,
                    thumbnailJpeg = frame?.toPrivateThumbnail(),
                    estimatedOutputBytes = MediaCompressionPlan.estimatedBytes(
                        originalBytes,
                        quality,
                    ),
                )
            } finally {
                frame?.recycle()
            }
        } finally {
            // Runs even when setDataSource throws, e.g. for an unreadable URI.
            retriever.release()
        }
    }

    /**
     * Encodes at JPEG quality 78; a false result from compress becomes IllegalStateException.
     */
    private fun Bitmap.toPrivateThumbnail(): ByteArray = ByteArrayOutputStream().use { output ->
        check(compress(Bitmap.CompressFormat.JPEG, 78, output)) { "Thumbnail compression failed" }
        output.toByteArray()
    }
}
