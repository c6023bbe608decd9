package com.renvotro.midnightmessenger.signalpilot

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.util.Base64
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.signal.libsignal.protocol.InvalidKeyException

@Suppress("TooManyFunctions", "TooGenericExceptionCaught")
class RelayClient(
    private val timeoutMs: Int,
    private val homeCall: LoftHopTransport.HomeCall,
) {
    private companion object {
        fun b64(bytes: ByteArray): String {
            return Base64.getEncoder().encodeToString(bytes)
        }
    }

    @Volatile
    private var loftHop: LoftHopTransport? = null
    private var authToken: String? = null

    fun authTotp(ticket: String, code: String): SignInApi.SignInTicket = parse {
        SignInApi.parseTicket(
            request(
                "POST",
                "/v1/auth/totp",
                JSONObject().put("ticket", ticket).put("code", code),
                authenticated = false,
            ),
        )
    }

    fun signInMethods(): SignInApi.SignInMethods? = try {
        parse { SignInApi.parseSignInMethods(request("GET", "/v1/accounts/me/sign-in-methods")) }
    } catch (e: RelayException) {
        // A 404 means no sign-in methods and returns null; other errors propagate.
        if (e.status == 404) null else throw e
    }

    fun transferCommunity(id: String, to: String) {
        // Limits the id to at most 64 letters, digits or hyphens, so it cannot add '/', '?' or '.'
        // to the path it is put into.
        require(id.isNotEmpty() && id.length <= 64 && id.all { it.isLetterOrDigit() || it == '-' }) {
            "invalid community id"
        }
        request("POST", "/v1/communities/$id/transfer", JSONObject().put("to", to))
    }

    fun deleteAccount(transferTo: String?, deleteListings: Boolean) {
        // transferTo wins over deleteListings; with neither, no query string is sent.
        val q = when {
            transferTo != null -> "?transfer_to=" + URLEncoder.encode(transferTo, "UTF-8")
            deleteListings -> "?confirm_delete_listings=1"
            else -> ""
        }
        val resp = request("DELETE", "/v1/accounts/me$q", allow = setOf(409))
        if (resp.optInt("__status") == 409) {
            if (resp.optString("error") == "owns_communities")
                throw OwnsCommunitiesException(SignInApi.parseOwnedListings(resp))
            // Other 409 errors keep at most 40 characters of the error code, or "conflict" if it
            // is empty.
            throw RelayException(409, resp.optString("error").take(40).ifEmpty { "conflict" })
        }
        // The token is cleared only after the delete succeeded.
        authToken = null
    }

    fun founder(): SignInApi.Founder? = try {
        parse { SignInApi.parseFounder(request("GET", "/v1/founder")) }
    } catch (e: RelayException) {
        if (e.status == 404) null else throw e
    }

    private fun request(
        method: String,
        path: String,
        body: JSONObject? = null,
        authenticated: Boolean = true,
        readTimeoutMs: Int = timeoutMs,
        allow: Set<Int> = emptySet(),
        headers: Map<String, String> = emptyMap(),
    ): JSONObject {
        val (status, text) = exchange(method, path, body, authenticated, readTimeoutMs, headers)
        // A 410 with error "account_moved" on an authenticated call becomes AccountMovedException;
        // an unparsable "moved" pointer is passed as null rather than failing.
        if (status == HttpURLConnection.HTTP_GONE && authenticated) {
            val error = runCatching { JSONObject(text) }.getOrNull()
            if (error?.opt("error") == "account_moved") {
                val pointer = runCatching { CellFailover.parsePointer(error?.optJSONObject("moved")) }.getOrNull()
                throw AccountMovedException(pointer)
            }
        }
        // Allowed statuses return the body with its status under "__status"; an empty body becomes
        // an empty object.
        if (status in allow) {
            val json = parse { JSONObject(text.ifEmpty { "{}" }) }
            return json.put("__status", status)
        }
        if (status !in 200..299) {
            throw NewAccountLimitException.relayError(status, text)
        }
        // A 2xx with an empty body yields an empty object instead of a parse error.
        return if (text.isEmpty()) JSONObject() else parse { JSONObject(text) }
    }

    private fun exchange(
        method: String,
        path: String,
        body: JSONObject?,
        authenticated: Boolean,
        readTimeoutMs: Int,
        headers: Map<String, String> = emptyMap(),
    ): Pair<Int, String> {
        // Read the volatile field once so the checks and the exchange below all use the same
        // transport instance.
        val hop = loftHop
        if (hop != null && LoftHopTransport.switchOn() && LoftHop.routeAllowed(method, path)) {
            // The loft hop is used only when direct mode is off and no direct check is due;
            // otherwise the request goes direct and its status is reported through noteDirect.
            if (!LoftHopTransport.directNow() && !hop.consumeDirectCheck(method, path)) {
                // Header names are lower-cased for the loft hop.
                val tokenNow = authToken
                // The token is read once, so the header reflects a single value even if it is
                // cleared meanwhile.
                val headerFields = buildList {
                    if (authenticated) {
                        // An authenticated call without a token fails here, before any network
                        // traffic.
                        if (tokenNow == null) throw RelayException(401, "not_registered")
                        add("authorization" to "Bearer " + tokenNow)
                    }
                    if (body != null) add("content-type" to "application/json")
                    headers.forEach { (k, v) -> add(k.lowercase(Locale.ROOT) to v) }
                }
                return try {
                    hop.exchange(
                        homeCall,
                        method,
                        path,
                        body?.toString()?.toByteArray(Charsets.UTF_8),
                        headerFields,
                        4_194_304,
                    )
                } catch (e: RelayException) {
                    // Only the waiting state falls back to a direct call; every other relay error
                    // propagates unchanged.
                    if (e.code != "loft_hop_waiting") {
                        throw e
                    }
                    // The loft hop is not ready yet: fall back to a direct call.
                    val pair = directExchange(method, path, body, authenticated, readTimeoutMs, headers)
                    hop.noteFallback(method, path, pair.first)
                    pair
                }
            }
            val pair = directExchange(method, path, body, authenticated, readTimeoutMs, headers)
            hop.noteDirect(method, path, pair.first)
            return pair
        }
        return directExchange(method, path, body, authenticated, readTimeoutMs, headers)
    }

    /** One direct exchange, tried against each origin through [eitherName]. */
    private fun directExchange(
        method: String,
        path: String,
        body: JSONObject?,
        authenticated: Boolean,
        readTimeoutMs: Int,
        headers: Map<String, String> = emptyMap(),
    ): Pair<Int, String> = eitherName { origin ->
        exchangeAt(origin, method, path, body, authenticated, readTimeoutMs, headers)
    }

    /** One exchange against [origin], with the response capped in size. */
    private fun exchangeAt(
        origin: URI,
        method: String,
        path: String,
        body: JSONObject?,
        authenticated: Boolean,
        readTimeoutMs: Int,
        headers: Map<String, String>,
    ): Pair<Int, String> {
        val conn = open(origin, path)
        return try {
            conn.requestMethod = method
            // Redirects are not followed, so a 3xx reaches the caller as a non-2xx status.
            conn.instanceFollowRedirects = false
            conn.useCaches = false
            conn.connectTimeout = timeoutMs
            conn.readTimeout = readTimeoutMs
            // Caller headers are set first, so the Authorization and Content-Type set below
            // replace any caller value with the same name.
            for ((name, value) in headers) conn.setRequestProperty(name, value)
            if (authenticated) {
                val token = authToken ?: throw RelayException(401, "not_registered")
                conn.setRequestProperty("Authorization", "Bearer $token")
            }
            if (body != null) {
                val data = body.toString().toByteArray(Charsets.UTF_8)
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
                // Fixed-length mode sends Content-Length and streams the body without buffering it
                // again.
                conn.setFixedLengthStreamingMode(data.size)
                conn.outputStream.use { it.write(data) }
            }
            val status = conn.responseCode
            // errorStream can be null, which yields an empty text.
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.use { input ->
                val out = ByteArrayOutputStream()
                val chunk = ByteArray(16_384)
                while (true) {
                    val n = input.read(chunk).takeIf { it >= 0 } ?: break
                    out.write(chunk, 0, n)
                    // Throws as soon as more than 4 MiB has been read; finally still disconnects.
                    if (out.size() > 4_194_304) {
                        throw RelayException(502, "response_too_large")
                    }
                }
                // Decoding only after the whole body is read keeps multi-byte characters split
                // across chunks intact.
                out.toString(Charsets.UTF_8.name())
            }
            status to text.orEmpty()
        } catch (e: IOException) {
            throw failure(e)
        } finally {
            conn.disconnect()
        }
    }

    private fun keyJson(id: Int, publicKey: ByteArray, signature: ByteArray): JSONObject {
        return JSONObject()
            .put("id", id)
            .put("publicKey", b64(publicKey))
            .put("signature", b64(signature))
    }

    private fun oneTimeJson(store: ProtectedSignalStore, ids: List<Int>): JSONArray {
        val array = JSONArray()

        for (id in ids) {
            val record = store.loadPreKey(id)

            array.put(
                JSONObject()
                    .put("id", id)
                    .put("publicKey", b64(record.keyPair.publicKey.serialize()))
            )
        }

        return array
    }

    /**
     * JSON, argument, wire and key errors in a response all map to a 502 "malformed_response".
     */
    private inline fun <T> parse(block: () -> T): T {
        return try {
            block()
        } catch (_: JSONException) {
            throw RelayException(502, "malformed_response")
        } catch (_: IllegalArgumentException) {
            throw RelayException(502, "malformed_response")
        } catch (_: MalformedWireException) {
            throw RelayException(502, "malformed_response")
        } catch (_: InvalidKeyException) {
            throw RelayException(502, "malformed_response")
        }
    }

    class CellActivity(val id: String, val local: Int, val routes: List<ActivityRoute>, val tunnelMegabytes: Int? = null)

    class ActivityRoute(val to: String, val messages: Int)

    class CellInfo(val id: String, val peers: List<String>, val offlinePeers: List<String>? = null, val name: String? = null, val publicKey: String? = null)
}
