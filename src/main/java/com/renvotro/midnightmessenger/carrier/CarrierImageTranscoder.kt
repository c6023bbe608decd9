/*
 * Decodes an image attachment from a content URI and re-encodes it as a JPEG small enough for the
 * line's MMS byte budget. fit resolves that budget for the subscription and calls transcode only
 * for image MIME types. transcode reads the image bounds first, then decodes with a sample size,
 * orients and flattens the bitmap, and caps its longest side. It then lowers JPEG quality and
 * finally shrinks the image until the bytes fit. Bitmaps replaced during scaling are recycled, and
 * the final one is recycled in the finally block after its bytes are taken.
 */
package com.renvotro.midnightmessenger.carrier

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.renvotro.midnightmessenger.messaging.MediaQuality
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import kotlin.math.max
import kotlin.math.min

class CarrierImageTranscoder(
    private val context: Context,
) {
    /**
     * Sets the line's MMS budget on a prepared attachment and re-encodes an image to fit it.
     * Other types keep their bytes; staging checks their size against the budget.
     */
    internal fun fit(attachment: PreparedMmsAttachment, subscriptionId: Int?): PreparedMmsAttachment {
        val budget = MmsPayloadBudgetPolicy.resolve(context, subscriptionId)
        val image = if (attachment.mimeType.startsWith("image/")) {
            // usableMediaBytes becomes the byte ceiling, so transcode throws if the budget is not
            // positive or the image cannot be made to fit.
            transcode(attachment.uri, attachment.quality, budget.usableMediaBytes)
        } else {
            null
        }
        return attachment.copy(subscriptionId = subscriptionId, budget = budget, image = image)
    }

    @Throws(FileNotFoundException::class)
    fun transcode(
        uri: Uri,
        quality: MediaQuality,
        maximumBytes: Int,
    ): TranscodedImage {
        require(maximumBytes > 0) { "Carrier image limit must be positive" }
        val maximumDimension = CarrierImageTranscodePolicy.maximumDimension(quality)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // A bounds-only decode returns no bitmap and only fills outWidth and outHeight. If the
        // stream cannot be opened, the decode is skipped and the size stays non-positive, so the
        // require below rejects it.
        context.contentResolver.openInputStream(uri)?.use { stream -> BitmapFactory.decodeStream(stream, null, bounds) }
        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "Image format could not be decoded" }
        val sample = CarrierImageGeometry.sampleFor(bounds.outWidth, bounds.outHeight, maximumDimension)
        // The stream is opened again because the bounds pass consumed the first one.
        val decoded = context.contentResolver.openInputStream(uri)?.use { stream ->
            BitmapFactory.decodeStream(
                stream,
                null,
                BitmapFactory.Options().apply {
                    inSampleSize = sample
                    inPreferredConfig = android.graphics.Bitmap.Config.ARGB_8888
                },
            )
        } ?: throw IllegalArgumentException("Image could not be decoded")
        var bitmap = decoded
        try {
            // Rotation happens before the dimension cap, so the cap applies to the width and
            // height as displayed.
            bitmap = CarrierImageGeometry.orient(bitmap, CarrierImageGeometry.orientation(context, uri))
            bitmap = CarrierImageGeometry.flatten(bitmap)
            if (max(bitmap.width, bitmap.height) > maximumDimension) {
                // For example, a 2000x1500 bitmap with a 1280 cap gets scale 0.64 and becomes
                // 1280x960.
                val scale = maximumDimension.toDouble() / max(bitmap.width, bitmap.height)
                val scaled = Bitmap.createScaledBitmap(
                    bitmap,
                    max(1, (bitmap.width * scale).toInt()),
                    max(1, (bitmap.height * scale).toInt()),
                    true,
                )
                // createScaledBitmap can return the same instance when the size does not change,
                // and recycling it then would free the bitmap still in use.
                if (scaled !== bitmap) {
                    bitmap.recycle()
                    bitmap = scaled
                }
            }
            // Lower the JPEG quality first, down to a floor of 48.
            var currentQuality = CarrierImageTranscodePolicy.initialJpegQuality(quality)
            var bytes = encode(bitmap, currentQuality)
            // Quality drops by 6 per pass while it is above 48; starting from 90 it reaches 48
            // after seven re-encodes.
            while (bytes.size > maximumBytes && currentQuality > 48) {
                currentQuality -= 6
                bytes = encode(bitmap, currentQuality)
            }
            // Then shrink the image while its longest side stays above 640 pixels.
            while (bytes.size > maximumBytes && max(bitmap.width, bitmap.height) > 640) {
                val next = Bitmap.createScaledBitmap(
                    bitmap,
                    max(1, (bitmap.width * 0.82).toInt()),
                    max(1, (bitmap.height * 0.82).toInt()),
                    true,
                )
                if (next !== bitmap) bitmap.recycle()
                bitmap = next
                currentQuality = min(currentQuality, 76)
                bytes = encode(bitmap, currentQuality)
            }
            // Still over budget at the size floor throws IllegalArgumentException; the finally
            // block still frees the bitmap.
            require(bytes.size <= maximumBytes) { "Image cannot fit this carrier's MMS limit" }
            return TranscodedImage(
                jpegBytes = bytes,
                width = bitmap.width,
                height = bitmap.height,
                jpegQuality = currentQuality,
            )
        } finally {
            // Runs on both return and throw; the result keeps only the encoded bytes and
            // dimensions, not the bitmap.
            bitmap.recycle()
        }
    }

    /**
     * Compresses into memory; check throws IllegalStateException when compress returns false.
     */
    private fun encode(
        bitmap: Bitmap,
        quality: Int,
    ): ByteArray = ByteArrayOutputStream().use { stream ->
        check(bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream)) { "JPEG compression failed" }
        stream.toByteArray()
    }
}
