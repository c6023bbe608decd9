package com.renvotro.midnightmessenger.signalpilot

import org.json.JSONObject

/**
 * The device's access to GIF lists and media through the relay.
 */
interface GifRelay {
    /** Fetches a list route given as path and query, returning its JSON body. */
    fun list(pathAndQuery: String): JSONObject

    /** Fetches a relative media URL, bounded by [maxBytes]. */
    fun media(relativeUrl: String, maxBytes: Int): ByteArray
}
