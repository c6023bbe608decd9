package com.renvotro.midnightmessenger.signalpilot

import org.json.JSONException
import org.json.JSONObject

class RelayClient {

    private var authToken: String? = null

    /**
     * Public communities for the directory.
     */
    fun listCommunities(): List<CommunityListing> {
        val arr = request("GET", "/v1/communities")
            .getJSONArray("communities")
        // Entries flagged `ageGateRequired` are left out of the listing.
        return (0 until arr.length()).mapNotNull { i ->
            val it = arr.getJSONObject(i)
            // Gated entries are skipped, but any other malformed entry fails the whole listing
            // with 502.
            if (it.optBoolean("ageGateRequired", false)) null
            else try {
                communityListing(it)
            } catch (_: JSONException) {
                throw RelayException(502, "malformed_response")
            } catch (_: IllegalArgumentException) {
                throw RelayException(502, "malformed_response")
            } catch (_: MalformedWireException) {
                throw RelayException(502, "malformed_response")
            } catch (_: org.signal.libsignal.protocol.InvalidKeyException) {
                throw RelayException(502, "malformed_response")
            }
        }
    }

    /**
     * One community by handle.
     * @return null if no such community
     */
    fun findCommunity(handle: String): CommunityListing? {
        val res = try {
            request("GET", "/v1/communities/" + java.net.URLEncoder.encode(handle, "UTF-8"))
        } catch (e: RelayException) {
            // Only 404 means "no such community"; every other relay error still propagates.
            if (e.status == 404) return null
            throw e
        }
        // An adult-only community answers with this flag instead of its data.
        if (res.optBoolean("ageGateRequired", false)) {
            throw RelayException(403, "age_verification_required")
        }
        return try {
            communityListing(res, fullProfile = true)
        } catch (_: JSONException) {
            throw RelayException(502, "malformed_response")
        } catch (_: IllegalArgumentException) {
            throw RelayException(502, "malformed_response")
        } catch (_: MalformedWireException) {
            throw RelayException(502, "malformed_response")
        } catch (_: org.signal.libsignal.protocol.InvalidKeyException) {
            throw RelayException(502, "malformed_response")
        }
    }

    /**
     * Uploads a community picture as raw bytes and returns its id, the
     * SHA-256 hex of the bytes.
     */
    fun uploadCommunityImage(
        communityId: String,
        kind: String,
        bytes: ByteArray,
        mime: String,
    ): String {
        // The id goes unencoded into the path, so only the 36-character hex-and-hyphen form is
        // allowed.
        require(COMMUNITY_ID.matches(communityId)) { "invalid community id" }
        require(kind == "avatar" || kind == "banner") { "invalid kind" }
        require(mime in setOf("image/jpeg", "image/png", "image/webp")) { "unsupported type" }
        // Avatars are capped at 262144 bytes and banners at 286720.
        val max = if (kind == "avatar") 256 * 1024 else 280 * 1024
        // The range starts at 1, so an empty picture is refused as well.
        require(bytes.size in 1..max) { "picture too large" }
        val response = String(
            raw(
                "POST",
                "/v1/communities/$communityId/images?kind=$kind",
                bytes,
                64 * 1024,
                contentType = mime,
            ),
            Charsets.UTF_8,
        )
        val id = try {
            JSONObject(response).getString("id")
        } catch (_: JSONException) {
            throw RelayException(502, "malformed_response")
        } catch (_: IllegalArgumentException) {
            throw RelayException(502, "malformed_response")
        } catch (_: MalformedWireException) {
            throw RelayException(502, "malformed_response")
        } catch (_: org.signal.libsignal.protocol.InvalidKeyException) {
            throw RelayException(502, "malformed_response")
        }
        // The server names the picture by its content, so a returned id that is not the SHA-256
        // hex of the bytes just sent is treated as a malformed answer rather than stored.
        if (id != sha256Hex(bytes)) throw RelayException(502, "malformed_response")
        return id
    }

    /**
     * Saves a community's public profile. A 409 `stale_revision` answer
     * returns the revision the server now holds.
     */
    fun saveCommunityProfile(
        communityId: String,
        profile: CommunityPublicProfile,
    ): ProfileSave {
        require(COMMUNITY_ID.matches(communityId)) { "invalid community id" }
        val response = request(
            "PUT",
            "/v1/communities/$communityId/profile",
            profile.toJson(),
            expectedStatuses = setOf(409),
        )
        // With 409 listed in expectedStatuses, the conflict case is told apart by the `__status`
        // field instead of an exception.
        if (response.optInt("__status") == 409) {
            return if (response.optString("error") == "stale_revision") {
                // A stale answer without a revision yields revision 0.
                ProfileSave.Stale(response.optInt("revision", 0))
            } else {
                // Any other conflict is rethrown with its error code cut to 40 characters, or
                // "conflict" when none is given.
                throw RelayException(409, response.optString("error", "conflict").take(40))
            }
        }
        return ProfileSave.Saved(CommunityPublicProfile.fromJson(response.optJSONObject("profile"), true))
    }

    /** GET a content-addressed picture and check its hash against the id. */
    fun communityImage(id: String): ByteArray {
        require(CommunityPublicProfile.IMAGE_ID.matches(id)) { "invalid image id" }
        // 280 * 1024 matches the banner cap in uploadCommunityImage, the larger of the two picture
        // sizes.
        val bytes = raw("GET", "/v1/community-images/$id", null, 280 * 1024)
        // The id is the SHA-256 of the content, so bytes that hash to anything else are rejected
        // even with a 2xx status.
        if (sha256Hex(bytes) != id) throw RelayException(502, "image_mismatch")
        return bytes
    }

    /**
     * Each byte, negative ones included, becomes exactly two lowercase hex digits, so a 32-byte
     * digest gives 64 characters to compare against ids.
     */
    private fun sha256Hex(bytes: ByteArray): String =
        java.security.MessageDigest.getInstance("SHA-256")
            .digest(bytes)
            .joinToString("") { "%02x".format(it) }

    /** Server-owned community defaults as raw JSON, or null on 404. */
    fun communityDefaultsJson(): String? = text("GET", "/v1/communities/defaults")

    /** One page of community search results as raw JSON, or null on 404. */
    fun searchCommunitiesJson(query: String, category: String?, page: Int): String? {
        // Pages 0 through 10000 are accepted.
        require(page in 0..10_000) { "invalid page" }
        // The query is cut to 64 characters and a category to 40 before encoding; a blank category
        // leaves the parameter out.
        val q = java.net.URLEncoder.encode(query.take(64), "UTF-8")
        val cat = category?.takeIf { it.isNotBlank() }
            ?.let { "&category=" + java.net.URLEncoder.encode(it.take(40), "UTF-8") } ?: ""
        return text("GET", "/v1/communities/search?q=$q$cat&page=$page")
    }

    /** Communities suggested for the given interest tags as raw JSON, or
     *  null on 404. Invalid tags are dropped; at most 12 are sent. */
    fun suggestCommunitiesJson(interests: List<String>): String? {
        // Order is kept, so these are the first 12 distinct valid tags; an empty result sends an
        // empty interests value.
        val tags = interests.filter { it.matches(INTEREST_ID) }.distinct().take(12)
        return text(
            "GET",
            "/v1/communities/suggest?interests=" +
                java.net.URLEncoder.encode(tags.joinToString(","), "UTF-8"),
        )
    }

    fun adminCommunitiesJson(): String? = text("GET", "/v1/admin/communities")

    fun adminRemoveCommunity(id: String) {
        require(COMMUNITY_ID.matches(id)) { "invalid community id" }
        request("DELETE", "/v1/admin/communities/$id")
    }

    /** Sets or clears a community's official status; `host` is only sent when `hostChange` is set. */
    fun adminSetOfficial(
        id: String,
        official: Boolean,
        order: Int?,
        category: String?,
        ageGate: String?,
        hostChange: Boolean,
        host: String?,
    ): String {
        require(COMMUNITY_ID.matches(id)) { "invalid community id" }
        // An order in 1..99 is required only when setting official status; when clearing, no order
        // is sent.
        require(!official || (order != null && order in 1..99)) { "order must be 1 to 99" }
        // Absent category and ageGate go out as explicit JSON null, so the keys are always
        // present.
        val body = JSONObject().put("official", official)
            .put("category", category ?: JSONObject.NULL)
            .put("ageGate", ageGate ?: JSONObject.NULL)
        if (official) {
            body.put("order", order)
        }
        // Without hostChange the host key is omitted entirely; with hostChange and a null host it
        // is sent as null.
        if (hostChange) {
            body.put("host", host ?: JSONObject.NULL)
        }
        return request("POST", "/v1/admin/communities/$id/official", body).toString()
    }

    fun verifyStartJson(choices: JSONObject? = null): String =
        request(
            "POST",
            "/v1/verify/start",
            if (choices == null) JSONObject() else JSONObject().put("choices", choices),
        ).toString()

    /** Verified-facts statements for this account, or null on 404. */
    fun verifiedFactsMe(): List<VerifiedFacts.Statement>? =
        text("GET", "/v1/verified-facts/me")?.let { VerifiedFacts.parseMine(JSONObject(it)) }

    fun verifyStatusJson(requestId: String): String? {
        // The request id is placed in the path unencoded, so it is limited to 8 to 128 URL-safe
        // characters.
        require(requestId.matches(REQUEST_ID)) { "invalid request id" }
        return text("GET", "/v1/verify/status/$requestId")
    }

    fun verifyMeJson(): String? = text("GET", "/v1/verify/me")

    /** Sets whether the verified gender is shown. */
    fun verifyShowGender(show: Boolean) {
        request("POST", "/v1/verify/me/show-gender", JSONObject().put("show", show))
    }

    fun verifyDelete() {
        request("DELETE", "/v1/verify/me")
    }

    /** Another account's verification attestation as raw JSON, or null on 404. */
    fun verificationAttestationJson(accountId: String): String? =
        text("GET", "/v1/verify/attestation/${AccountId.requireValid(accountId)}")

    /** Publishes this account's attestation and signature, or clears them
     *  when both are null. */
    fun postVerification(attestation: String? = null, signature: String? = null) {
        val body = JSONObject()
        // Both null sends an empty body, which clears; exactly one null fails the require below.
        if (attestation != null || signature != null) {
            require(
                attestation != null &&
                    signature != null &&
                    attestation.matches(B64URL) &&
                    signature.matches(B64URL),
            ) { "invalid attestation" }
            body.put("attestation", attestation).put("signature", signature)
        }
        request("POST", "/v1/accounts/me/verification", body)
    }

    /**
     * The interest tags communities can advertise, as raw JSON, or null on 404.
     */
    fun communityInterestsJson(): String? = text("GET", "/v1/communities/interests")

    private fun text(method: String, path: String): String? {
        val (code, body) = exchange(method, path, null, true, 15000)
        // 404 becomes null and any other non-2xx status is thrown; the body is returned only for
        // 2xx.
        if (code == 404) return null
        if (code !in 200..299) throw NewAccountLimitException.relayError(code, body)
        return body
    }

    private fun communityListing(j: JSONObject, fullProfile: Boolean = false): CommunityListing {
        val pub = CommunityRules.fromJson(j.optJSONObject("rules"))
        return CommunityListing(
            id = j.getString("id"),
            handle = j.getString("handle"),
            owner = AccountId.requireValid(j.getString("owner")),
            name = j.getString("name"),
            description = j.getString("description"),
            publicRules = pub,
            // At most 10 moderators; invalid account ids are dropped.
            moderators = j.optJSONArray("moderators")?.let { a ->
                (0 until minOf(a.length(), 10))
                    .mapNotNull { a.optString(it).takeIf(AccountId::isValid) }
            } ?: emptyList(),
            profile = CommunityPublicProfile.fromJson(j.optJSONObject("profile"), fullProfile),
            official = j.optBoolean("official", false),
            ageGate = j.optString("ageGate").takeIf { it == "18+" },
            createdAt = j.optLong("createdAt", 0L).takeIf { it > 0 },
            category = j.optString("category").trim().takeIf {
                // A JSON null read with optString arrives as the text "null", so it is dropped
                // along with empty or over-24-character values.
                it.isNotEmpty() && it != "null" && it.length <= 24
            },
        )
    }

    /**
     * Creates a one-time token for linking a new device.
     */
    fun createLinkToken(): String =
        try {
            request("POST", "/v1/devices/link-token", JSONObject()).getString("linkToken")
        } catch (_: JSONException) {
            throw RelayException(502, "malformed_response")
        } catch (_: IllegalArgumentException) {
            throw RelayException(502, "malformed_response")
        } catch (_: MalformedWireException) {
            throw RelayException(502, "malformed_response")
        } catch (_: org.signal.libsignal.protocol.InvalidKeyException) {
            throw RelayException(502, "malformed_response")
        }

    /** The account's registered device ids. */
    fun devices(): List<Int> = deviceList().map { it.first }

    /** Registered devices with their creation time; 0 when the relay sends
     *  no createdAt. */
    fun deviceList(): List<Pair<Int, Long>> =
        try {
            request("GET", "/v1/devices").getJSONArray("devices")
                .let { arr -> (0 until arr.length()).map {
                    val dv = arr.getJSONObject(it)
                    // A missing deviceId fails the whole list with 502; a missing createdAt
                    // becomes 0.
                    dv.getInt("deviceId") to dv.optLong("createdAt", 0L)
                }
                }
        } catch (_: JSONException) {
            throw RelayException(502, "malformed_response")
        } catch (_: IllegalArgumentException) {
            throw RelayException(502, "malformed_response")
        } catch (_: MalformedWireException) {
            throw RelayException(502, "malformed_response")
        } catch (_: org.signal.libsignal.protocol.InvalidKeyException) {
            throw RelayException(502, "malformed_response")
        }

    /** Remove a linked device. */
    fun unlinkDevice(deviceId: Int) {
        request("DELETE", "/v1/devices/$deviceId")
    }

    /** Fetches the provisioning bundle with this id. */
    fun provisioningBundle(id: String): JSONObject {
        // Exactly 22 characters from the base64url alphabet, checked before the id reaches the
        // path.
        require(id.matches(Regex("^[A-Za-z0-9_-]{22}$"))) { "invalid provisioning id" }
        return request("GET", "/v1/provisioning/$id")
    }

    /** Uploads the provisioning message for this id. */
    fun putProvisioningMessage(id: String, envelope: SignalEnvelope) {
        request(
            "PUT", "/v1/provisioning/$id/message",
            JSONObject().put("envelope", Companion.b64(envelope.encode())),
        )
    }

    /**
     * Deletes this relay account and forgets the auth token.
     */
    fun deleteAccount() {
        request("DELETE", "/v1/accounts/me")
        // Cleared only after the delete returns; if the request throws, the token is kept.
        authToken = null
    }

    private companion object {
        private val INTEREST_ID = Regex("^[a-z0-9_-]{2,24}$")
        private val COMMUNITY_ID = Regex("^[0-9a-f-]{36}$")
        private val REQUEST_ID = Regex("^[A-Za-z0-9_-]{8,128}$")
        private val B64URL = Regex("^[A-Za-z0-9_=-]{16,8192}$")
    }
}
