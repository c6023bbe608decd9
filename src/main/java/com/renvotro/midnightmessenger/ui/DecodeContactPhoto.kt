/*
 * Decodes optional contact photo bytes into a Compose ImageBitmap; absent or undecodable bytes
 * both give null.
 */
package com.renvotro.midnightmessenger.ui

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

internal fun decodeContactPhoto(bytes: ByteArray?): ImageBitmap? {
    bytes ?: return null
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
}
