package com.renvotro.midnightmessenger.signalpilot

import org.json.JSONArray
import org.json.JSONObject

/**
 * Temporary TURN credentials carried in a call payload. [toString] leaves out the
 * username and credential.
 */
class CallTurn(
    val urls: List<String>,
    val username: String,
    val credential: String,
    val ttl: Int?,
) {
    companion object {
        private const val MAX_URLS = 8
        private const val MAX_FIELD = 512

        fun decode(value: Any?): CallTurn? {
            val json = value as? JSONObject ?: return null
            val urlsField: List<*> = when (val raw = json.opt("urls")) {
                is JSONArray -> (0 until raw.length()).map { raw.opt(it) }
                is String -> listOf(raw)
                else -> return null
            }
            val urls = urlsField.filterIsInstance<String>().filter {
                val scheme = it.lowercase()
                val isTurn = scheme.startsWith("turn:") || scheme.startsWith("turns:")
                isTurn && it.toByteArray().size <= MAX_FIELD
            }
            if (urls.isEmpty() || urls.size > MAX_URLS) return null
            val username = json.opt("username") as? String ?: return null
            val credential = json.opt("credential") as? String ?: return null
            if (username.isEmpty() || username.toByteArray().size > MAX_FIELD) return null
            if (credential.isEmpty() || credential.toByteArray().size > MAX_FIELD) return null
            // ttl comes off the wire: only a positive value that fits an Int is kept,
            // anything else becomes null instead of being coerced.
            val ttl = (json.opt("ttl") as? Number)?.toLong()
                ?.takeIf { it in 1..Int.MAX_VALUE }?.toInt()
            // Each URL is normalized to its canonical service form.
            val mapped = urls.map(RelayHosts::canonicalService)
            return CallTurn(mapped, username, credential, ttl)
        }
    }

    override fun equals(other: Any?) = other is CallTurn &&
        urls == other.urls && username == other.username &&
        credential == other.credential && ttl == other.ttl

    override fun hashCode() = urls.hashCode() * 31 + username.hashCode()

    override fun toString() = "CallTurn(urls=$urls, ttl=$ttl)"

}
