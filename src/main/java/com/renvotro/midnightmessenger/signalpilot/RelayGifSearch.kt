package com.renvotro.midnightmessenger.signalpilot

import java.net.URLEncoder
import org.json.JSONObject

/**
 * Drives the relay's GIF surface behind the [GifSearchProvider] seam.
 *
 * Any relay failure collapses to the fixed vocabulary in [GifUnavailable]: the
 * composer learns *what* failed, never a host, URL or status.
 */
class RelayGifSearch(
    private val relay: GifRelay,
) : GifSearchProvider {
    override val disclosure: String =
        "Searches go through Lanternline's relay: GIPHY sees the relay, never you. " +
            "Searches aren't saved."

    override fun trending(offset: Int): GifPage =
        page(trendingPath(offset))

    /**
     * A query that cleans to nothing is answered with an empty page, without a
     * relay round trip.
     */
    override fun search(query: String, offset: Int): GifPage =
        cleanQuery(query)?.let { page(searchPath(it, offset)) }
            ?: GifPage(emptyList(), null, 0L, ATTRIBUTION)

    override fun media(rendition: GifRendition): ByteArray =
        try {
            relay.media(rendition.url, MAX_MEDIA_BYTES)
        } catch (e: RelayException) {
            throw GifUnavailable(
                when {
                    e.status == 404 -> GifUnavailable.Kind.NOT_SUPPORTED
                    e.status == 429 || e.code == "gifs_busy" -> GifUnavailable.Kind.BUSY
                    e.status == 0 || e.status == 401 -> GifUnavailable.Kind.NETWORK
                    else -> GifUnavailable.Kind.OFF
                },
            )
        }

    private fun page(path: String): GifPage =
        try {
            parse(relay.list(path))
        } catch (e: RelayException) {
            throw GifUnavailable(
                when {
                    e.status == 404 -> GifUnavailable.Kind.NOT_SUPPORTED
                    e.status == 429 || e.code == "gifs_busy" -> GifUnavailable.Kind.BUSY
                    e.status == 0 || e.status == 401 -> GifUnavailable.Kind.NETWORK
                    else -> GifUnavailable.Kind.OFF
                },
            )
        }

    /** Runs [block], turning a relay failure into the matching [GifUnavailable] kind. */
    private fun <T> guarded(block: () -> T): T =
        try {
            block()
        } catch (e: RelayException) {
            throw GifUnavailable(
                when {
                    e.status == 404 -> GifUnavailable.Kind.NOT_SUPPORTED
                    e.status == 429 || e.code == "gifs_busy" -> GifUnavailable.Kind.BUSY
                    e.status == 0 || e.status == 401 -> GifUnavailable.Kind.NETWORK
                    else -> GifUnavailable.Kind.OFF
                },
            )
        }

    companion object {
        const val ATTRIBUTION = "Powered by GIPHY"

        /** Default page size. */
        const val PAGE = 24

        /** Byte cap for a fetched rendition. */
        const val MAX_MEDIA_BYTES = 4 * 1024 * 1024

        /** Maximum length of a cleaned search query. */
        const val MAX_QUERY = 50

        val ID = Regex("")

        val LIST_PATH = Regex("^/v1/gifs/(search|trending)\\?[A-Za-z0-9=&._~%+-]{0,300}$")

        val MEDIA_PATH =
            Regex("^/v1/gifs/media/[A-Za-z0-9_-]{1,64}/(preview|still|send|mp4)\\?[A-Za-z0-9=&._~%-]{1,1600}$")

        /** Rendition types accepted from the relay. */
        private val TYPES = setOf("", "image/gif", "video/mp4")

        /**
         * Replaces control characters, trims and bounds a query; null when nothing
         * is left.
         */
        fun cleanQuery(query: String): String? {
            val squashed = query.map { if (Character.isISOControl(it)) ' ' else it }
                .joinToString("")
                .replace(Regex(""), " ")
                .trim()
            val bounded = squashed.take(MAX_QUERY).trim()
            return bounded.ifEmpty { null }
        }

        fun searchPath(query: String, offset: Int, limit: Int = PAGE): String =
            "/v1/gifs/search?q=${URLEncoder.encode(query, "UTF-8")}" +
                "&limit=${limit.coerceIn(1, 50)}&offset=${offset.coerceIn(0, 499)}"

        fun trendingPath(offset: Int, limit: Int = PAGE): String =
            "/v1/gifs/trending?limit=${limit.coerceIn(1, 50)}&offset=${offset.coerceIn(0, 499)}"

        /**
         * Rebuild one rendition so the untrusted maps never reach the grid by
         * accident; null when its URL or type is not accepted.
         */
        private fun rendition(o: JSONObject?): GifRendition? {
            if (o == null) return null
            val url = o.optString("url")
            if (!MEDIA_PATH.matches(url)) return null
            val type = o.optString("type")
            if (type !in TYPES) return null
            val size = if (o.has("size")) {
                o.optLong("size").takeIf { it in 1L..MAX_MEDIA_BYTES.toLong() }
            } else {
                null
            }
            return GifRendition(
                url = url,
                type = type,
                width = o.optInt("width").coerceIn(1, 4096),
                height = o.optInt("height").coerceIn(1, 4096),
                size = size,
            )
        }

        fun parse(json: JSONObject): GifPage {
            val gifs =
                json.optJSONArray("gifs") ?: throw RelayException(502, "malformed_response")
            val items = (0 until minOf(gifs.length(), 50))
                .mapNotNull { i ->
                    runCatching {
                        val g = gifs.getJSONObject(i)
                        // No preview, no useful tile; no send, nothing to show at all.
                        val preview = rendition(g.optJSONObject("preview")) ?: return@runCatching null
                        val send = rendition(g.optJSONObject("send")) ?: return@runCatching null
                        // A video is never accepted as the send rendition.
                        if (send.type == "video/mp4") return@runCatching null
                        val id = g.getString("").takeIf { ID.matches(it) } ?: return@runCatching null
                        GifResult(
                            id = id,
                            title = g.optString("title").take(80),
                            width = g.optInt("width", send.width).coerceIn(1, 4096),
                            height = g.optInt("height", send.height).coerceIn(1, 4096),
                            preview = preview,
                            still = rendition(g.optJSONObject("still")),
                            send = send,
                            // Kept only when it really is an mp4.
                            mp4 = rendition(g.optJSONObject("") )?.takeIf { it.type == "video/mp4" },
                        )
                    }.getOrNull()
                }
            val next = if (json.isNull("next")) null else json.optInt("next", -1).takeIf { it in 1..499 }
            return GifPage(
                gifs = items,
                next = next,
                expiresAt = json.optLong("expiresAt"),
                attribution = json.optString("attribution").ifBlank { ATTRIBUTION }.take(60),
            )
        }
    }
}
