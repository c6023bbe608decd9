package com.renvotro.midnightmessenger.signal

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import kotlinx.coroutines.Dispatchers

/**
 * Videos use their thumbnail; images are decoded at up to 1080 px; anything
 * else falls back to its thumbnail, if there is one.
 */
private suspend fun MediaPreviewLoader(media: PreparedMedia): Bitmap? = kotlinx.coroutines.withContext(Dispatchers.Default) {
    // A video thumbnail that fails to decode falls through; the last line then decodes it again
    // and yields null.
    media.thumbnailJpeg?.let { thumb ->
        if (media.mime.startsWith("video/")) BitmapFactory.decodeByteArray(thumb, 0, thumb.size)?.let { return@withContext it }
    }
    if (media.mime.startsWith("image/")) return@withContext MediaEditorExport.decodePhoto(media.bytes, 1080)
    media.thumbnailJpeg?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
}
