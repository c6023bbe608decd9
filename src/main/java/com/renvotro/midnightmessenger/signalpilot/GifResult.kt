/*
 * Holds one GIF search result: its provider id, title, pixel size, and the renditions used for
 * preview, still frame, sending and MP4.
 */
package com.renvotro.midnightmessenger.signalpilot

data class GifResult(
    /** Provider result id. */
    val id: String,
    val title: String,
    val width: Int,
    val height: Int,
    val preview: GifRendition,
    val still: GifRendition?,
    val send: GifRendition,
    val mp4: GifRendition?,
) {
    /**
     * Writes the text from every field in declaration order.
     */
    override fun toString(): String =
        "GifResult(id=$id, title=$title, width=$width, height=$height, preview=$preview, still=$still, send=$send$mp4)"
}
