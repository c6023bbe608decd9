package com.renvotro.midnightmessenger.signalpilot

/** One media rendition of a result: a URL plus the pixel size the provider reported. */
data class GifRendition(
    val url: String,
    val type: String,
    val width: Int,
    val height: Int,
    /** Provider-reported bytes, or null when absent. */
    val size: Long?,
)
