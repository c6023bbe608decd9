package com.renvotro.midnightmessenger.signal

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The bitmap the instant-snap preview shows for a captured shot. Images decode from the
 * encoded bytes, capped at 1080; anything else shows its thumbnail, if it has one.
 * The decode runs off the UI thread.
 */
internal suspend fun snapPreviewBitmap(media: PreparedMedia): Bitmap? = withContext(Dispatchers.Default) {
    if (media.mime.startsWith("image/")) {
        MediaEditorExport.decodePhoto(media.bytes, 1080)
    } else {
        // Non-image media without a thumbnail gives null, and so does a thumbnail BitmapFactory
        // cannot decode.
        media.thumbnailJpeg?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
    }
}
