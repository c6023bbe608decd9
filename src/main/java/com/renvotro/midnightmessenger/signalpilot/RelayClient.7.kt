package com.renvotro.midnightmessenger.signalpilot

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.NoRouteToHostException
import java.net.URI
import java.net.UnknownHostException
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.signal.libsignal.protocol.InvalidKeyException

class RelayClient(
    baseUrl: String,
    private var authToken: String? = null,
    /** How to reach the relay; null uses [RelayRoute.default]. */
    private val route: RelayRoute? = null,
    private val timeoutMs: Int = 15_000,
) {
    /**
     * Init blocks and property initializers run in declaration order, so this check sees the
     * untrimmed URL before base is parsed.
     */
    init {
        // Validate the base URL up front.
        Credentials.originOf(baseUrl)
    }

    val baseUrl: String = baseUrl.trimEnd('/')
    private val base = URI(this.baseUrl)

    /** Thrown when a request never reached the relay, so another host may be tried. */
    private class NotSent : Exception()

    /**
     * Fetches GIF media from [origin], bounded by [maxBytes]. Redirects are not followed.
     */
    private fun gifMediaAt(origin: URI, relativeUrl: String, maxBytes: Int): ByteArray {
        val connection = open(origin, relativeUrl)
        try {
            connection.requestMethod = "GET"
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            // These timeouts are fixed and do not use timeoutMs.
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            val code = connection.responseCode
            if (code !in 200..299) {
                val text = connection.errorStream?.use { String(it.readBytesBounded(16_384), Charsets.UTF_8) }
                // A missing, non-JSON or error-less body falls back to "http_<code>", and the text
                // is cut to 40 chars.
                val error = runCatching { JSONObject(text ?: "").getString("error") }.getOrDefault("http_$code")
                throw RelayException(code, error.take(40))
            }
            return connection.inputStream.use { it.readBytesBounded(maxBytes) }
        } catch (e: IOException) {
            throw failure(e)
        } finally {
            connection.disconnect()
        }
    }

    private fun raw(
        method: String,
        path: String,
        body: ByteArray?,
        maxResponse: Int,
        contentType: String = "application/octet-stream",
    ): ByteArray =
        eitherName { origin -> rawAt(origin, method, path, body, maxResponse, contentType) }

    private fun rawAt(
        origin: URI,
        method: String,
        path: String,
        body: ByteArray?,
        maxResponse: Int,
        contentType: String,
    ): ByteArray {
        val connection = open(origin, path)
        try {
            connection.requestMethod = method
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.connectTimeout = 15_000
            connection.readTimeout = 120_000
            // A missing token fails with 401 before any connection is made.
            val authToken = this.authToken ?: throw RelayException(401, "not_registered")
            connection.setRequestProperty("Authorization", "Bearer $authToken")
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", contentType)
                // The length must be fixed before the output stream is opened, and the body is
                // sent with that exact Content-Length.
                connection.setFixedLengthStreamingMode(body.size)
                connection.outputStream.use { it.write(body) }
            }
            val code = connection.responseCode
            if (code !in 200..299) {
                val text = connection.errorStream?.use { String(it.readBytesBounded(65_536), Charsets.UTF_8) }
                throw NewAccountLimitException.relayError(code, text ?: "")
            }
            return connection.inputStream.use { it.readBytesBounded(maxResponse) }
        } catch (e: IOException) {
            throw failure(e)
        } finally {
            connection.disconnect()
        }
    }

    private fun open(origin: URI, path: String): HttpURLConnection {
        val proxy = (route ?: RelayRoute.default).proxy()
        return origin.resolve(origin.path + path).toURL().openConnection(proxy) as HttpURLConnection
    }

    /** Connection-level failures mean nothing was sent; anything else is a plain network error. */
    private fun failure(e: IOException): Exception =
        if (e is UnknownHostException || e is ConnectException || e is NoRouteToHostException) {
            NotSent()
        } else {
            RelayException(0, "network_unavailable")
        }

    /** Runs [block] against the base host, then once against the fallback host if nothing was sent. */
    private fun <T> eitherName(block: (URI) -> T): T =
        try {
            block(base)
        } catch (e: NotSent) {
            val fallback = RelayHosts.fallback(base.toString())
                ?: throw RelayException(0, "network_unavailable")
            val uri = URI(fallback)
            try {
                block(uri)
            } catch (e: NotSent) {
                throw RelayException(0, "network_unavailable")
            }
        }

    /**
     * Exactly max bytes is accepted, and an empty stream gives an empty array. The check runs
     * after each chunk, so up to max plus 65,535 bytes may be buffered before the throw.
     */
    private fun InputStream.readBytesBounded(max: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(65_536)
        while (true) {
            val read = read(buffer)
            if (read < 0) break
            out.write(buffer, 0, read)
            if (out.size() > max) throw RelayException(502, "response_too_large")
        }
        return out.toByteArray()
    }

    fun callToken(room: String): Pair<String, String> =
        callAccess(room).let { it.token to it.url }

    fun callAccess(
        room: String,
        region: String? = null,
        video: Boolean = false,
    ): CallAccess {
        val normalizedRegion = CallRegions.normalize(region)
        val body = JSONObject()
            .put("room", room)
            .putOpt("region", normalizedRegion)
        // The "video" key is sent only when true.
        if (video) body.put("video", true)
        val response = request("POST", "/v1/calls/token", body)
        return CallAccess.decode(response) ?: throw RelayException(502, "malformed_response")
    }

    fun callRegions(): CallRegions.Listing? =
        try {
            CallRegions.decode(request("GET", "/v1/calls/regions"))
        } catch (e: RelayException) {
            // A 404 gives null, and any other relay error is rethrown.
            if (e.status == 404) {
                null
            } else {
                throw e
            }
        }

    fun ringCall(to: String, callId: String) {
        // Both values are checked before any request, and a mismatch throws
        // IllegalArgumentException. For example, to must be 32 lowercase hex chars and callId must
        // be "call-" plus 22 URL-safe chars.
        require(RING_ACCOUNT.matches(to) && RING_CALL_ID.matches(callId)) { "bad ring" }
        RelayClient(base.toString(), authToken, route, 5_000).request(
            "POST",
            "/v1/calls/ring",
            JSONObject().put("to", to).put("callId", callId),
            timeoutOverrideMs = 5_000,
        )
    }

    /** Publishes a community's listing. At most 10 moderators are sent. */
    fun publishCommunity(
        id: String,
        handle: String,
        name: String,
        description: String,
        listed: Boolean,
        rules: CommunityRules = CommunityRules(),
        moderators: List<String> = emptyList(),
    ) {
        val body =
            JSONObject()
                .put("id", id)
                .put("handle", handle)
                .put("name", name)
                .put("description", description)
                .put("listed", listed)
                .put("rules", rules.toJson())
        // The key is left out when the list is empty, and only the first ten moderators are kept.
        if (moderators.isNotEmpty()) {
            body.put("moderators", JSONArray(moderators.take(10)))
        }
        request("PUT", "/v1/communities", body)
    }

    /**
     * Only a JSON boolean true counts, so a string "true" gives false.
     */
    fun health(): Boolean = request("GET", "/v1/health", retryAcrossSwap = false).opt("ok") == true

    // ----- Tunnel control plane ------

    /**
     * The cell's tunnel peers as raw JSON text, or null when the relay answers 404.
     */
    fun tunnelCellsJson(): String? =
        try {
            request("GET", "/v1/tunnel/cells", retryAcrossSwap = false).toString()
        } catch (e: RelayException) {
            if (e.status == 404) null else throw e
        }

    /** This cell's status with its peers. Null when the relay answers 404. */
    fun cellInfo(): CellInfo? =
        try {
            request("GET", "/v1/cell", retryAcrossSwap = false).let { o ->
                val peerStatus = (o.optJSONArray("peerStatus"))
                // This is null when peerStatus is absent, and an empty list when every listed peer
                // is online.
                val unavailable =
                    peerStatus?.let {
                        (0 until it.length()).map { i -> it.getJSONObject(i) }
                            .filter { peer -> !peer.optBoolean("online") }
                            .map { peer -> peer.getString("id").take(64) }
                    }
                try {
                    CellInfo(
                        id = o.getString("id").take(64),
                        peers = (o.optJSONArray("peers"))?.let {
                            (0 until it.length()).map { i -> it.getString(i).take(64) }
                        }.orEmpty().take(200),
                        unavailablePeers = unavailable,
                        node = displayNameOf(o),
                        publicKey =
                            (o.opt("publicKey") as? String)
                                ?.takeIf { it.isNotEmpty() && it.length <= 200 },
                    )
                } catch (e: JSONException) {
                    // Any parse failure while building CellInfo is reported as a malformed
                    // response.
                    throw RelayException(502, "malformed_response")
                } catch (e: IllegalArgumentException) {
                    throw RelayException(502, "malformed_response")
                } catch (e: MalformedWireException) {
                    throw RelayException(502, "malformed_response")
                } catch (e: InvalidKeyException) {
                    throw RelayException(502, "malformed_response")
                }
            }
        } catch (e: RelayException) {
            if (e.status == 404) null else throw e
        }

    private companion object {
        private val RING_ACCOUNT = Regex("^[0-9a-f]{32}$")
        private val RING_CALL_ID = Regex("^call-[A-Za-z0-9_-]{22}$")
    }
}
