/*
 * Turns a picked image URI into JPEG bytes sized for a community avatar or another image kind.
 * decode runs on the IO dispatcher and shrinks the image during decoding when
 * CommunityProfileLogic.decodeScale returns less than 1. prepare then crops that bitmap, scales it
 * to CommunityProfileLogic.outputSize, and passes it to encode, which tries each quality against a
 * per-kind byte cap. Both suspend functions turn any exception into null, so a caller sees a
 * failure and an over-budget image the same way.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Downscales a picked image to the community avatar / banner output
 * size and re-encodes it to JPEG within a per-kind byte budget.
 */
object CommunityImagePrep {

    /**
     * Decode a picked URI to a bitmap, downsampling at decode time by
     * the scale [CommunityProfileLogic.decodeScale] picks. Returns null
     * when decoding fails.
     */
    suspend fun decode(context: Context, uri: Uri): Bitmap? = withContext(Dispatchers.IO) {
        runCatching {
            val source = ImageDecoder.createSource(context.contentResolver, uri)
            ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                decoder.isMutableRequired = false
                val out = info.size
                val scale = CommunityProfileLogic.decodeScale(out.width, out.height)
                // This only ever shrinks the image; a scale of 1 or more keeps the full size. For
                // example, 4000x3000 at scale 0.25 decodes as 1000x750, and coerceAtLeast(1) stops
                // a tiny scale from producing a zero dimension.
                if (scale < 1f) {
                    decoder.setTargetSize(
                        (out.width * scale).toInt().coerceAtLeast(1),
                        (out.height * scale).toInt().coerceAtLeast(1),
                    )
                }
            }
        }.getOrNull()
    }

    /**
     * Crop to [crop], scale to the kind's target, compress (stepping
     * quality down until the cap fits). Returns null when even the
     * lowest quality can't fit the byte budget, or on failure.
     */
    suspend fun prepare(
        source: Bitmap,
        crop: CommunityProfileLogic.Crop,
        kind: String,
    ): PreparedCommunityImage? = withContext(Dispatchers.Default) {
        runCatching {
            val (targetW, targetH) = CommunityProfileLogic.outputSize(kind, crop.width, crop.height)
            // A crop rectangle that falls outside the source makes createBitmap throw, and
            // runCatching turns that into a null result.
            val cropped = Bitmap.createBitmap(source, crop.left, crop.top, crop.width, crop.height)
            val scaled = Bitmap.createScaledBitmap(cropped, targetW, targetH, true)
            // Both calls may return their input unchanged, so the crop is freed only when it is a
            // separate object from the caller's source and from the scaled bitmap that is still
            // needed.
            if (cropped !== source && cropped !== scaled) cropped.recycle()
            // Only the exact kind "avatar" gets the smaller cap; every other kind string gets
            // 286720 bytes.
            val cap = if (kind == "avatar") 262144 else 286720
            val bytes = encode(scaled, cap)
            bytes?.let { PreparedCommunityImage(it, targetW, targetH) }
        }.getOrNull()
    }

    /**
     * Tries the qualities in QUALITIES order and returns the first encoding that is at or under
     * maxBytes. A failed compress returns null at once, and running out of qualities also gives
     * null. Each attempt uses a fresh stream, so sizes never add up across attempts.
     */
    internal fun encode(bitmap: Bitmap, maxBytes: Int): ByteArray? {
        for (quality in CommunityProfileLogic.QUALITIES) {
            val out = ByteArrayOutputStream()
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) return null
            if (out.size() <= maxBytes) return out.toByteArray()
        }
        return null
    }
}
