package com.renvotro.midnightmessenger.signal

import android.graphics.Bitmap
import android.graphics.BitmapFactory

/** Still for the capture review: photos decoded bounded to 1080, video its thumbnail. */
internal fun decodeReviewBitmap(media: PreparedMedia): Bitmap? =
    if (media.mime.startsWith("image/")) {
        MediaEditorExport.decodePhoto(media.bytes, 1080)
    } else {
        // Null when a non-image has no thumbnail or its bytes fail to decode.
        media.thumbnailJpeg?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
    }
