/*
 * Loads an attachment's bytes and keeps them for animated playback when they are GIF or animated
 * WebP. It then decodes a still bitmap in two passes: first the bounds only, then with a sample
 * size.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import com.renvotro.midnightmessenger.signalpilot.AttachmentRef

// Decodes a photo, sampled down by powers of two while its width stays at or above
// 2048 px per sample step, so a huge original is not decoded at full size.
private suspend fun decodeViewerPhoto(
    context: Context,
    ref: AttachmentRef,
    animated: MutableState<ByteArray?>,
): Bitmap? {
    val bytes = SignalMessaging.attachmentBytes(context, ref.id) ?: return null
    // Animated WebP and GIF bytes are kept for animated playback.
    if ((ref.mime == "image/webp" && isAnimatedWebp(bytes)) || ref.mime == "image/gif") {
        animated.value = bytes
    }
    // The first pass reads only the dimensions and allocates no pixels.
    val bounds = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
    android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
    var sample = 1
    // For example, a width of 5000 gives 5000/2 = 2500, which is at least 2048, so sample becomes
    // 2; then 5000/4 = 1250 stops the loop. A width of 3000 keeps a sample of 1.
    while (bounds.outWidth / (sample * 2) >= 2048) sample *= 2
    return android.graphics.BitmapFactory.decodeByteArray(
        bytes,
        0,
        bytes.size,
        android.graphics.BitmapFactory.Options().apply { inSampleSize = sample },
    )
}
