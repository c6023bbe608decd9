/*
 * Pairs JPEG bytes with their pixel width, height and JPEG quality value.
 */
package com.renvotro.midnightmessenger.carrier

data class TranscodedImage(
    val jpegBytes: ByteArray,
    val width: Int,
    val height: Int,
    val jpegQuality: Int,
)
