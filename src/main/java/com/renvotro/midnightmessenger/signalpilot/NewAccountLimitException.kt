package com.renvotro.midnightmessenger.signalpilot

import org.json.JSONObject

/**
 * A relay 429 new_account_limit rejection carrying the relay's limit kind and
 * wait-until hint, parsed from an {error,until,limit} JSON body.
 */
class NewAccountLimitException(val limit: String?, val until: Long?) :
    RelayException(429, NEW_ACCOUNT_LIMIT) {
    companion object {
        const val NEW_ACCOUNT_LIMIT = "new_account_limit"
        /** Map a relay error response to the right exception: a 429 {new_account_limit} carrying the
         *  relay's limit/until hint, or the generic RelayException otherwise. */
        fun relayError(status: Int, text: String?): RelayException {
            // A null or non-JSON body leaves j null, so error falls back to "http_<status>".
            val j = runCatching { JSONObject(text.orEmpty()) }.getOrNull()
            val error = j?.optString("error")?.takeIf { it.isNotEmpty() } ?: "http_$status"
            if (status == 429 && error == NEW_ACCOUNT_LIMIT) {
                // Any limit kind other than the two known ones becomes null.
                val limit = j?.optString("limit")?.takeIf { it == "messages" || it == "recipients" }
                // until is kept only if it is a JSON number greater than zero.
                val until = (j?.opt("until") as? Number)?.toLong()?.takeIf { it > 0 }
                return NewAccountLimitException(limit, until)
            }
            // The error text is cut to 40 characters.
            return RelayException(status, error.take(40))
        }
    }
}
