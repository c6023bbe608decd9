package com.renvotro.midnightmessenger.signal

import android.graphics.BitmapFactory

/** A community post image: encoded bytes, pixel size and MIME type. */
class PreparedCommunityImage(val bytes: ByteArray, val width: Int, val height: Int, val mime: String = "image/jpeg") {
    /**
     * Decodes again on every call; null when the bytes are not a decodable image.
     */
    fun bitmap() = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
}
