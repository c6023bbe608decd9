package com.renvotro.midnightmessenger.signalpilot

import org.json.JSONObject

// A relay's call grant: the token, the service url, the optional TURN route and an optional region.
class CallAccess(
    val token: String,
    val url: String,
    val turn: CallTurn?,
    val region: String? = null,
) {
    companion object {
        /**
         * Null when token or url is missing, not a string, or empty; turn and region may each be
         * absent.
         */
        fun decode(json: JSONObject): CallAccess? {
            val token = json.opt("token") as? String ?: return null
            val url = json.opt("url") as? String ?: return null
            if (token.isEmpty() || url.isEmpty()) return null
            return CallAccess(
                token,
                RelayHosts.canonicalService(url),
                CallTurn.decode(json.opt("turn")),
                CallRegions.normalize(json.opt("region") as? String),
            )
        }
    }
}
