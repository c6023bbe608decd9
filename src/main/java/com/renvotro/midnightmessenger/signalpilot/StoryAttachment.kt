package com.renvotro.midnightmessenger.signalpilot

import java.util.Base64
import org.json.JSONObject

/**
 * The pointer to a story's media: which encrypted blob, the key and digest that
 * open it, and what it claims to be. Every field here is checked on the way in.
 */
class StoryAttachment(val id: String, val key: ByteArray, val digest: ByteArray, val mime: String, val size: Long) {
    init {
        // Exactly 22 URL-safe Base64 characters, with no padding.
        require(id.matches(Regex("^[A-Za-z0-9_-]{22}$"))) { "bad id" }
        // Key and digest must both be exactly 32 bytes.
        require(key.size == 32 && digest.size == 32) { "bad key" }
        require(mime in Stories.STORY_MIME) { "unsupported story type" }
        // The same ceiling as mediaProblem's 26,213,376 bytes.
        require(size in 1L..26_213_376L) { "bad size" }
    }

    /**
     * These keys must match what Stories.decode reads back.
     */
    fun toJson(): JSONObject = JSONObject().put("id", id).put("key", b64(key)).put("digest", b64(digest))
        .put("mime", mime).put("size", size)

    private fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
}
