/*
 * Makes a JPEG preview of image bytes, or returns null on any failure. It decodes at a sample size
 * for a 480 target, applies the EXIF orientation, then flattens the bitmap. It compresses at
 * quality 80 and rejects results over 500,000 bytes.
 */
package com.renvotro.midnightmessenger.carrier

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import androidx.exifinterface.media.ExifInterface

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

internal object IncomingMmsPreview {
    fun jpeg(bytes: ByteArray): ByteArray? = runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // The bounds-only decode fills outWidth and outHeight without keeping pixels. Bytes that
        // are not an image leave them non-positive and fail here.
        require(bounds.outWidth > 0 && bounds.outHeight > 0)
        val options = BitmapFactory.Options().apply { inSampleSize = CarrierImageGeometry.sampleFor(bounds.outWidth, bounds.outHeight, 480) }
        var bitmap = requireNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options))
        try {
            // Missing or unreadable EXIF data falls back to normal orientation instead of failing
            // the preview.
            val orientation = runCatching { ByteArrayInputStream(bytes).use { ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) } }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
            bitmap = CarrierImageGeometry.orient(bitmap, orientation)
            bitmap = CarrierImageGeometry.flatten(bitmap)
            val output = ByteArrayOutputStream().use { target -> check(bitmap.compress(Bitmap.CompressFormat.JPEG, 80, target)); target.toByteArray() }
            require(output.size <= 500_000); output
        } finally { bitmap.recycle() }
    }.getOrNull()
}
