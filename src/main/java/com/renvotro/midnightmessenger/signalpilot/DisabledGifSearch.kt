/*
 * Implements GifSearchProvider without any network access: trending, search and media each throw
 * GifUnavailable, so callers take the same failure path as for a network error.
 */
package com.renvotro.midnightmessenger.signalpilot

/** GIF search provider that is switched off: every call fails with
 *  [GifUnavailable.Kind.NETWORK]. */
object DisabledGifSearch : GifSearchProvider {
    /**
     * This text is still returned even though no call here ever makes a request.
     */
    override val disclosure =
        "GIF search goes through Quillpost's relay, so GIPHY never sees who you are."

    /**
     * The offset is ignored because no page is ever produced.
     */
    override fun trending(offset: Int): GifPage =
        throw GifUnavailable(GifUnavailable.Kind.NETWORK)

    override fun search(query: String, offset: Int): GifPage =
        throw GifUnavailable(GifUnavailable.Kind.NETWORK)

    override fun media(rendition: GifRendition): ByteArray =
        throw GifUnavailable(GifUnavailable.Kind.NETWORK)
}
