/*
 * Points to a transcoded video file, with its target width and output byte count.
 */
package com.renvotro.midnightmessenger.carrier

import java.io.File

data class TranscodedVideo(
    val privateTemporaryFile: File,
    val widthTarget: Int,
    val outputBytes: Long,
)
