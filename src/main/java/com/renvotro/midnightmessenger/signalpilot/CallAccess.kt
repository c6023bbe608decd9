/*
 * Requests a call grant for a room, region and video flag on the IO dispatcher, giving null on any
 * failure or without an open account; the grant type's decode builds one from relay JSON.
 */
package com.renvotro.midnightmessenger.signalpilot

import com.renvotro.midnightmessenger.signal.SignalMessaging

import com.renvotro.midnightmessenger.signalpilot.CallAccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun SignalMessaging.callAccess(
    room: String,
    region: String,
    video: Boolean,
): CallAccess? = withContext(Dispatchers.IO) { runCatching { account?.callAccess(room, region, video) }.getOrNull() }

// A relay's call grant: the token, the service url, the optional TURN route and an optional region.
class CallAccess(
    val token: String,
    val url: String,
    val turn: CallTurn?,
    val region: String? = null,
) {
    companion object {
        fun decode(json: JSONObject): CallAccess? {
            // An absent or non-string token or url rejects the whole grant.
            val token = json.opt("token") as? String ?: return null
            val url = json.opt("url") as? String ?: return null
            if (token.isEmpty() || url.isEmpty()) return null
            // The url is canonicalized, and a region failing the CallRegions id pattern becomes
            // null.
            return CallAccess(
                token,
                RelayHosts.canonicalService(url),
                CallTurn.decode(json.opt("turn")),
                CallRegions.normalize(json.opt("region") as? String),
            )
        }
    }
}
