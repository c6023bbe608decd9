package com.renvotro.midnightmessenger.wallet

import com.renvotro.midnightmessenger.signalpilot.RelayRoute
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

/**
 * Relays the embedded wallet's sponsor requests, received as JSON bridge messages, over the
 * app's proxy route.
 */
object SponsorProxy {
    const val TIMEOUT_MS = 40_000

    private const val MAX_TOKEN_CHARS = 4096

    /** Sponsoring through the home relay is enabled only on the Preview network. */
    val ENABLED = MidnightNetworkConfig.ACTIVE == MidnightNetworkConfig.Network.PREVIEW

    /**
     * Extra sponsor endpoints. A token configured for one origin is never forwarded to another
     * origin, and credential-bearing URL forms are rejected.
     */
    val SPONSORS: List<String> = emptyList()

    const val MAX_REQUEST_CHARS = 1_200_000
    /**
     * This is 1,048,576 + 4,096 = 1,052,672.
     */
    const val MAX_RESPONSE_BYTES = 1024 * 1024 + 4096
    const val SPONSOR_PATH = "/v1/sponsor"
    const val STATS_PATH = "/v1/sponsor/stats"

    class Allowed(
        val url: String,
        val method: String,
        val body: String?,
        val bearer: String?,
    ) {
        /**
         * The bearer is redacted so that logging this object never prints the token.
         */
        override fun toString(): String =
            "Allowed($method $url, bearer=${if (bearer == null) "none" else "redacted"})"
    }

    class Home(
        val url: String,
        val token: String?,
    ) {
        override fun toString(): String =
            "Home($url, token=${if (token.isNullOrEmpty()) "none" else "redacted"})"
    }

    fun interface Exchange {
        /** Performs the allowed request and returns its status and body. Redirects must not be followed. */
        fun exchange(request: Allowed): Pair<Int, String>
    }

    val HTTP = Exchange(::httpExchange)

    /**
     * What a bridge response status means for the caller.
     *
     * 502 is UNCERTAIN because the request may already have taken effect upstream, 503 is
     * UNAVAILABLE, 401 is UNAUTHORIZED and everything else is an ANSWER to relay unchanged.
     */
    enum class Outcome { ANSWER, UNAVAILABLE, UNCERTAIN, UNAUTHORIZED }

    /** Maps an HTTP status to its [Outcome]. */
    fun outcome(status: Int): Outcome = when (status) {
        502 -> Outcome.UNCERTAIN
        503 -> Outcome.UNAVAILABLE
        401 -> Outcome.UNAUTHORIZED
        else -> Outcome.ANSWER
    }

    private fun originOf(uri: URI): String? {
        val host = uri.host ?: return null
        val port = if (uri.port == -1 || uri.port == 443) "" else ":${uri.port}"
        return "https://${host.lowercase()}$port"
    }

    /**
     * Origin of the home relay URL, or null unless it is a plain https origin without user info,
     * query, fragment or path.
     */
    fun homeOrigin(home: Home?): String? {
        val home = home ?: return null
        // Surrounding whitespace in the configured URL is ignored.
        val uri = runCatching { URI(home.url.trim()) }.getOrNull() ?: return null
        if (uri.scheme != "https" || uri.host.isNullOrEmpty() ||
            uri.rawUserInfo != null || uri.rawQuery != null || uri.rawFragment != null ||
            (!uri.rawPath.isNullOrEmpty() && uri.rawPath != "/")
        ) return null
        return originOf(uri)
    }

    fun sponsors(
        home: Home?,
        enabled: Boolean = ENABLED,
        extra: List<String> = SPONSORS,
    ): List<String> = (if (enabled) {
        // The home endpoint is added only when its URL is a bare https origin, and distinct drops
        // it if the extra list repeats it.
        homeOrigin(home)?.let { listOf("$it$SPONSOR_PATH") }.orEmpty()
    } else {
        emptyList()
    } + extra).distinct()

    /**
     * Authorizes only sponsor fetches to allowlisted origins. A POST to the sponsor path may carry
     * the home token, but only when it targets the home origin; a GET of the stats path carries
     * neither body nor token.
     */
    fun validate(
        message: JSONObject,
        sponsors: List<String> = SPONSORS,
        home: Home? = null,
    ): Allowed? {
        val url = message.opt("url") as? String ?: return null
        val method = message.opt("method") as? String ?: return null
        val body = message.opt("body").takeIf { it != null && it != JSONObject.NULL } as? String
        // A body that is present but not a string, such as a number, rejects the message instead
        // of being treated as absent.
        if (url.length > 300 || (body == null && message.opt("body") != null &&
                message.opt("body") != JSONObject.NULL)
        ) return null
        val parsed = runCatching { URI(url) }.getOrNull() ?: return null
        if (parsed.scheme != "https" || parsed.host.isNullOrEmpty() ||
            parsed.rawUserInfo != null || parsed.rawQuery != null || parsed.rawFragment != null ||
            originOf(parsed) !in sponsors.mapNotNull { endpoint ->
                runCatching { URI(endpoint) }.getOrNull()
                    ?.takeIf { it.scheme == "https" && it.rawPath == SPONSOR_PATH }
                    ?.let(::originOf)
            }
        ) return null
        return when (parsed.rawPath) {
            SPONSOR_PATH -> {
                if (method != "POST" || body == null || body.length > MAX_REQUEST_CHARS) return null
                val bearer = home?.token
                    ?.takeIf {
                        // Only visible ASCII (codes 33 to 126) is accepted, so no space, CR or LF
                        // can reach the Authorization header. A token that fails this check is
                        // dropped rather than rejecting the request.
                        it.isNotEmpty() && it.length <= MAX_TOKEN_CHARS && it.all { ch -> ch.code in 33..126 }
                    }
                val homeOrigin = homeOrigin(home)
                // The home token travels only when the target origin equals the home origin, so a
                // sponsor on another origin never receives it.
                Allowed(url, method, body, bearer.takeIf { homeOrigin != null && originOf(parsed) == homeOrigin })
            }
            STATS_PATH -> if (method == "GET" && body == null) Allowed(url, method, null, null) else null
            else -> null
        }
    }

    /**
     * Sponsor configuration for the WebView, or null when there are no sponsors or no account.
     */
    fun configMessage(
        accountId: String?,
        sponsors: List<String> = SPONSORS,
    ): JSONObject? {
        if (sponsors.isEmpty() || accountId.isNullOrBlank()) return null
        return JSONObject()
            .put("sponsor", JSONObject()
                .put("enabled", true)
                .put("networkId", MidnightNetworkConfig.ACTIVE.id)
                .put("urls", JSONArray(sponsors.take(8)))
                .put("accountId", accountId))
    }

    /**
     * `id` is an opaque number chosen by the WebView. Non-numeric ids are treated as missing and
     * produce the same fixed `{id:null,error:true}` failure, so arbitrary JSON is never echoed.
     */
    fun answer(
        message: JSONObject,
        sponsors: List<String> = SPONSORS,
        home: Home? = null,
        exchange: Exchange = Exchange(::httpExchange),
    ): JSONObject {
        val id = message.opt("id") as? Number
        // A fractional id is truncated, so 1.9 is sent back as 1.
        val idJson = JSONObject().put("id", id?.toLong() ?: JSONObject.NULL)
        // Without a numeric id, validation and the exchange are skipped and only the fixed error
        // is returned.
        val request = if (id != null) validate(message, sponsors, home) else null
        if (request == null) {
            return JSONObject().put("sponsorHttp", idJson.put("error", true))
        }
        return try {
            val (status, body) = exchange.exchange(request)
            // Redirects are unexpected here and are reported as errors.
            if (status in 300..399 || body.length > MAX_RESPONSE_BYTES) {
                JSONObject().put("sponsorHttp", idJson.put("error", true))
            } else {
                JSONObject().put("sponsorHttp", idJson.put("status", status).put("body", body))
            }
        } catch (e: Exception) {
            JSONObject().put("sponsorHttp", idJson.put("error", true))
        }
    }

    private fun httpExchange(request: Allowed): Pair<Int, String> {
        val connection = (URI(request.url).toURL()
            .openConnection(RelayRoute.default.proxy()) as HttpURLConnection)
        try {
            // Redirects must not move the credential or body to another URL.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.requestMethod = request.method
            request.bearer?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            request.body?.let { body ->
                val payload = body.toByteArray()
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setFixedLengthStreamingMode(payload.size)
                connection.outputStream.use { it.write(payload) }
            }
            val status = connection.responseCode
            // A redirect body is never read. Its status alone makes answer report an error.
            if (status in 300..399) return status to ""
            // The error stream can be null, in which case the body becomes an empty string.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(16 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    // The size is checked after each write, so reading stops once the output
                    // passes the limit. The thrown exception becomes an error reply in answer.
                    if (output.size() > MAX_RESPONSE_BYTES) throw IOException("response too large")
                }
                output.toString(Charsets.UTF_8.name())
            }.orEmpty()
            return status to body
        } finally {
            connection.disconnect()
        }
    }
}
