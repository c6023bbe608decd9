package com.renvotro.midnightmessenger.signal

import org.json.JSONObject

/**
 * A started verification: the link to open, the request id, and when it expires.
 */
data class VerificationStart(
    val url: String,
    val requestId: String,
    val expiresAt: Long,
) {
    companion object {
        // Request ids are limited to 8 to 128 letters, digits, '_' or '-'.
        private val REQUEST = Regex("^[A-Za-z0-9_-]{8,128}$")

        // Rebuilds the body field by field; a link that is not a zkPassport
        // link or a malformed request id rejects the whole body.
        fun parse(text: String): VerificationStart? {
            // Text that is not valid JSON gives null instead of throwing. Leading and trailing
            // whitespace is allowed.
            val json = runCatching { JSONObject(text.trim()) }.getOrNull() ?: return null
            val url = json.optString("url")
            if (!VerificationLinks.isZkPassportLink(url)) return null
            val requestId = json.optString("requestId")
            if (!REQUEST.matches(requestId)) return null
            return VerificationStart(
                url = url,
                requestId = requestId,
                expiresAt = json.optLong("expiresAt", 0L),
            )
        }
    }
}
