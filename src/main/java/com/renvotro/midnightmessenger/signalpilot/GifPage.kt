package com.renvotro.midnightmessenger.signalpilot

data class GifPage(
    val gifs: List<GifResult>,
    /** The next page's offset, or null when there is none. */
    val next: Int?,
    val expiresAt: Long,
    /** Provider attribution text. */
    val attribution: String,
)
