package com.renvotro.midnightmessenger.signalpilot

/**
 * The one seam GIF searches go through.
 */
interface GifSearchProvider {
    fun trending(offset: Int = 0): GifPage
    fun search(query: String, offset: Int = 0): GifPage

    /** Fetches one media rendition's bytes. */
    fun media(rendition: GifRendition): ByteArray

    /** The provider attribution. */
    val disclosure: String
}
