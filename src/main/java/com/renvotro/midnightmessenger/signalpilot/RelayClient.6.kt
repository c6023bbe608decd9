package com.renvotro.midnightmessenger.signalpilot

import java.net.URI
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.signal.libsignal.protocol.InvalidKeyException
import org.signal.libsignal.protocol.InvalidKeyIdException
import org.signal.libsignal.protocol.SignalProtocolAddress

class RelayClient(
    baseUrl: String,
    private var authToken: String? = null,
    /** How this relay's traffic is routed. */
    private val route: RelayRoute = RelayRoute.direct(),
    private val timeoutMs: Int = 15000,
) {
    private val base: URI

    /**
     * Read and written from different threads, so writes must be visible without a lock.
     */
    @Volatile
    private var loftHop: LoftHopTransport? = null

    /**
     * The query may be 1..1400 characters drawn only from unreserved characters plus = & % +. That
     * rules out a second '?', a '#', '/' or whitespace.
     */
    private val LOOKUP_PATH = Regex( "^/v1/lookup/(weather|wiki|fx|price|define|news|sun|search)\\?[A-Za-z0-9=&._~%+-]{1,1400}$" )
    
    /**
     * Message ids must be 8..64 characters from the same path-safe alphabet.
     */
    private val MESSAGE_ID = Regex( "^[A-Za-z0-9_-]{8,64}$" )
    
    /** Relay cell identifier. */
    private val CELL_ID_PATTERN = Regex( "^[A-Za-z0-9_-]{1,64}$" )


    class SealedCopy(
        val recipient: String,
        val accessKey: ByteArray,
        val sealed: ByteArray,
    )

    // ---- sealed multi-recipient: one call carries many sealed copies ---------

    /**
     * Does this relay offer the multi-recipient fan-out? The flag rides the
     * unidentified-access probe; anything unreadable counts as no.
     */
    fun sealedMultiRecipientOffered(): Boolean =
        text("GET", "/v1/accounts/me/unidentified-access")
            ?.let { runCatching { JSONObject(it).optBoolean("multiRecipient", false) }.getOrDefault(false) }
            ?: false

    /**
     * Push 1..50 independently sealed copies in one call. Per-copy statuses
     * come back in order, one per copy, each checked against its recipient.
     */
    @Throws(RelayException::class, JSONException::class)
    fun sendSealedMulti(copies: List<SealedCopy>, expiresAt: Long? = null): List<Int> {
        // The bounds are checked before any request is made, so an empty list or a 51st copy
        // throws IllegalArgumentException locally.
        require(copies.isNotEmpty() && copies.size <= 50) { "1..50 copies" }
        val wire = JSONArray()
        copies.forEach {
            wire.put(
                JSONObject()
                    .put("recipient", AccountId.requireValid(it.recipient))
                    .put("accessKey", b64(it.accessKey))
                    .put("envelope", b64(it.sealed)),
            )
        }
        val body = JSONObject().put("messages", wire).putOpt("expiresAt", expiresAt)
        val response = request("PUT", "/v1/messages/multi_recipient", body, false)
        return try {
            val results = response.getJSONArray("results")
            // Answers are matched to copies by position. A count mismatch, or a recipient at index
            // i that differs from copies[i].recipient, ends in a 502 rather than a status being
            // pinned to the wrong copy.
            require(results.length() == copies.size) { "one answer per copy" }
            (0 until results.length()).map { i ->
                val result = results.getJSONObject(i)
                require(result.getString("recipient") == copies[i].recipient)
                result.getInt("status")
            }
        } catch (exc: JSONException) {
            throw RelayException(502, "malformed_response")
        } catch (exc: IllegalArgumentException) {
            throw RelayException(502, "malformed_response")
        } catch (exc: MalformedWireException) {
            throw RelayException(502, "malformed_response")
        } catch (exc: InvalidKeyException) {
            throw RelayException(502, "malformed_response")
        }
    }

    /**
     * Deliver one sealed-sender envelope under an unidentified-access key,
     * passed in the `Unidentified-Access-Key` header. Returns the stored id.
     */
    @Throws(JSONException::class)
    fun sendSealed(recipientAccountId: String, accessKey: ByteArray, sealed: ByteArray, expiresAt: Long? = null): String {
        // The account id is validated before it becomes a path segment.
        val path = "/v1/messages/${AccountId.requireValid(recipientAccountId)}"
        val response = request(
            "PUT", path,
            JSONObject().put("envelope", b64(sealed)).putOpt("expiresAt", expiresAt),
            false,
            headers = mapOf("Unidentified-Access-Key" to b64(accessKey)),
        )
        // An answer without an id yields an empty string rather than an exception.
        return response.optString("id")
    }


    private fun messagesOf(response: JSONObject): List<RelayMessage> {
        val arr = try {
            response.getJSONArray("messages")
        } catch (exc: JSONException) {
            throw RelayException(502, "malformed_response")
        } catch (exc: IllegalArgumentException) {
            throw RelayException(502, "malformed_response")
        } catch (exc: MalformedWireException) {
            throw RelayException(502, "malformed_response")
        } catch (exc: InvalidKeyException) {
            throw RelayException(502, "malformed_response")
        }
        // At most 5000 entries are read, and entries past that are ignored. A single bad entry
        // fails the whole batch with 502, so no partial list is returned.
        return (0 until minOf(arr.length(), 5000)).map { i ->
            val obj = arr.getJSONObject(i)
            try {
                val device = obj.optInt("senderDevice", 1)
                // A missing senderDevice counts as device 1. Anything outside 1..127 is rejected
                // as malformed.
                require(device in 1..127)
                RelayMessage(
                    id = obj.getString("id"),
                    sender = SignalProtocolAddress(AccountId.requireValid(obj.getString("sender")), device),
                    envelope = SignalEnvelope.decode(unb64(obj.getString("envelope"))),
                    receivedAt = obj.getLong("receivedAt"),
                )
            } catch (exc: JSONException) {
                throw RelayException(502, "malformed_response")
            } catch (exc: IllegalArgumentException) {
                throw RelayException(502, "malformed_response")
            } catch (exc: MalformedWireException) {
                throw RelayException(502, "malformed_response")
            } catch (exc: InvalidKeyException) {
                throw RelayException(502, "malformed_response")
            }
        }
    }

    /** True when one message is waiting; otherwise sleeps up to ten seconds and returns false. */
    @Throws(InterruptedException::class, JSONException::class)
    private fun hopWait(wait: Int, sealed: Boolean): Boolean {
        // limit=1 keeps the probe to one message, which is enough to answer "any waiting?".
        val probe = request("GET", "/v1/messages?devices=1${if (sealed) "&sealed=1" else ""}&limit=1")
        if (probe.getJSONArray("messages").length() > 0) return true
        // The wait is in seconds and capped at ten, so wait = 30 sleeps 10000 ms. A negative wait
        // is rejected by Thread.sleep.
        Thread.sleep(minOf(wait, 10) * 1000L)
        return false
    }

    fun acknowledge(messageId: String) {
        request("DELETE", "/v1/messages/$messageId")
    }

    val baseUrl: String get() = base.toString()

    // Same account, same route, another url; the loft hop transport is re-homed there.
    fun sameAccountAt(url: String, timeoutMs: Int = this.timeoutMs) =
        RelayClient(url, authToken, route, timeoutMs).also { it.loftHop = loftHop?.forHome(url) }

    // Another relay, the same account, the backup credential.
    fun backupAt(url: String, timeoutMs: Int = this.timeoutMs): RelayClient =
        RelayClient(
            url,
            backupCredential(authToken ?: throw RelayException(401, "not_registered")),
            route,
            timeoutMs,
        )

    fun backupMessages(accountId: String): List<RelayMessage> =
        messagesOf(request("GET", "/v1/backup/${AccountId.requireValid(accountId)}/messages"))

    // The id becomes part of a URL path, so its shape is checked before it is sent.
    fun backupAcknowledge(accountId: String, messageId: String) {
        require(MESSAGE_ID.matches(messageId)) { "invalid message id" }
        request("DELETE", "/v1/backup/${AccountId.requireValid(accountId)}/messages/$messageId")
    }

    /**
     * Move the account to the cell [cellId]. Returns the pointer the relay
     * answers with, or null when it sends none.
     */
    @Throws(JSONException::class)
    fun moveAccount(cellId: String): CellFailover.MovePointer? {
        require(CELL_ID_PATTERN.matches(cellId)) { "invalid cell id" }
        val response = request(
            "POST",
            "/v1/accounts/me/move",
            JSONObject().put("cell", cellId),
        )
        // Without a pointer the answer is null, even if the relay sent a top-level url.
        val pointer = response.optJSONObject("pointer") ?: return null
        // A top-level url from the relay is copied into the pointer.
        val url = response.opt("url") as? String
        // put replaces any url already inside the pointer, so the top-level url wins. A non-string
        // url is dropped by the cast above.
        if (url != null) pointer.put("url", url)
        return CellFailover.parsePointer(pointer)
    }

    // A 404 means the relay has no cutover to report, which reads as null.
    @Throws(RelayException::class)
    fun cutoverStatus(): CellFailover.CutoverStatus? {
        val response = try {
            request("GET", "/v1/network/cutover", null, false)
        } catch (exc: RelayException) {
            // Only 404 reads as "no cutover"; every other relay failure propagates.
            if (exc.status == 404) return null else throw exc
        }
        return try {
            CellFailover.parseCutover(response)
        } catch (exc: JSONException) {
            throw RelayException(502, "malformed_response")
        } catch (exc: IllegalArgumentException) {
            throw RelayException(502, "malformed_response")
        } catch (exc: MalformedWireException) {
            throw RelayException(502, "malformed_response")
        } catch (exc: InvalidKeyException) {
            throw RelayException(502, "malformed_response")
        }
    }

    /** Remaining uploaded one-time pre-keys. */
    @Throws(JSONException::class)
    fun oneTimePreKeyCount(): Int = request("GET", "/v1/keys/me/count").getInt("oneTimePreKeys")

    /** Upload the one-time pre-keys with ids [ids]. */
    @Throws(JSONException::class, InvalidKeyException::class, InvalidKeyIdException::class)
    fun uploadOneTimePreKeys(store: ProtectedSignalStore, ids: List<Int>) {
        request("PUT", "/v1/keys", JSONObject().put("oneTimePreKeys", oneTimeJson(store, ids)))
    }

    /** Is sealed sender offered? True when the unidentified-access probe answers. */
    fun sealedSenderOffered(): Boolean = text("GET", "/v1/accounts/me/unidentified-access") != null

    fun putGroupInvite(id: String, blob: String, expiresAt: Long?) {
        // The id is checked before it becomes a path segment.
        if (!GroupInviteLink.isRaw(id)) throw IllegalArgumentException("bad id")
        val response = request(
            "PUT", "/v1/group-invites/$id",
            JSONObject().put("blob", blob).putOpt("expiresAt", expiresAt),
            expectedStatus = setOf(404),
        )
        // A relay that doesn't serve this route answers 404; that is not success.
        if (response.optInt("__status") == 404) throw GroupInvitesUnsupported()
    }

    /** The invite blobs on offer — empty when the relay doesn't serve the route. */
    fun groupInvite(id: String): List<String> {
        if (!GroupInviteLink.isRaw(id)) throw IllegalArgumentException("bad id")
        val response = request("GET", "/v1/group-invites/$id", expectedStatus = setOf(404))
        if (response.optInt("__status") == 404) return emptyList()
        val array = response.optJSONArray("invites") ?: return emptyList()
        // At most three invites are kept. Non-object entries, entries without a blob, and blobs
        // that are empty or longer than 6000 characters are dropped.
        return (0 until minOf(array.length(), 3)).mapNotNull { i ->
            array.optJSONObject(i)?.optString("blob")
                ?.takeIf { it.isNotEmpty() && it.length <= 6000 }
        }
    }

    fun deleteGroupInvite(id: String) {
        if (!GroupInviteLink.isRaw(id)) throw IllegalArgumentException("bad id")
        request("DELETE", "/v1/group-invites/$id", expectedStatus = setOf(404))
    }

    /**
     * Park [blob] on the relay and return its id. `expiresAt` and `once`
     * go along as query parameters.
     */
    fun uploadAttachment(
        blob: ByteArray,
        expiresAt: Long? = null,
        once: Boolean = false,
    ): String {
        // The upload must be between 1 byte and 25 MiB. An empty blob is refused here.
        require(blob.size in 1..26_214_400) { "attachment too large" }
        // With neither option set the query is empty and no "?" is added. With expiresAt = 100 and
        // once, it becomes "expiresAt=100&once=1".
        val query = listOfNotNull(
            expiresAt?.let { "expiresAt=$it" },
            if (once) "once=1" else null,
        ).joinToString("&")
        val response = String(
            raw(
                "POST",
                "/v1/attachments" + if (query.isEmpty()) "" else "?$query",
                blob,
                maxBytes = 4_194_304,
            ),
            Charsets.UTF_8,
        )
        return try {
            JSONObject(response).getString("id")
        } catch (exc: JSONException) {
            throw RelayException(502, "malformed_response")
        } catch (exc: IllegalArgumentException) {
            throw RelayException(502, "malformed_response")
        } catch (exc: MalformedWireException) {
            throw RelayException(502, "malformed_response")
        } catch (exc: InvalidKeyException) {
            throw RelayException(502, "malformed_response")
        }
    }

    /** Best-effort delete: 404 and 405 answers are accepted. */
    fun deleteAttachment(id: String) {
        // Ids are exactly 22 characters from A-Z, a-z, 0-9, '_' and '-', which keeps them to a
        // single path segment.
        require(id.matches(Regex("^[A-Za-z0-9_-]{22}$"))) { "invalid attachment id" }
        request("DELETE", "/v1/attachments/$id", expectedStatus = setOf(404, 405))
    }

    /** Fetch a parked attachment blob. */
    fun downloadAttachment(id: String): ByteArray {
        require(id.matches(Regex("^[A-Za-z0-9_-]{22}$"))) { "invalid attachment id" }
        // The read limit matches the upload cap, so any blob accepted by uploadAttachment can be
        // fetched back.
        return raw("GET", "/v1/attachments/$id", null, maxBytes = 26_214_400)
    }

    fun gifs(pathAndQuery: String): JSONObject {
        require(RelayGifSearch.LIST_PATH.matches(pathAndQuery)) { "not a GIF list path" }
        return request("GET", pathAndQuery)
    }

    /** Posts [body] to the CherAmi ask route with a 25 s timeout. */
    fun cherAmiAsk(body: JSONObject): JSONObject =
        request("POST", "/v1/cherami/ask", body, timeoutMs = 25_000)

    fun cherAmiStatus(): JSONObject = request("GET", "/v1/cherami/status")

    /** Only paths matching [LOOKUP_PATH] are sent. */
    fun liveLookup(pathAndQuery: String): JSONObject {
        // The lookup kind and query shape are enforced before the request leaves the client.
        require(LOOKUP_PATH.matches(pathAndQuery)) { "not a lookup path" }
        return request("GET", pathAndQuery)
    }

    fun gifMedia(relativeUrl: String, maxBytes: Int): ByteArray {
        require(RelayGifSearch.MEDIA_PATH.matches(relativeUrl)) { "not a GIF media URL" }
        return eitherName { origin -> gifMediaAt(origin, relativeUrl, maxBytes) }
    }

}
