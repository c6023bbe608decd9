package com.renvotro.midnightmessenger.signal

import android.graphics.Bitmap

/**
 * Decode [bytes] through [DecodedImages], bounded by [maxPx].
 */
internal suspend fun decodeBitmap(
    bytes: ByteArray,
    maxPx: Int,
): Bitmap? = DecodedImages.decode(bytes, maxPx)
