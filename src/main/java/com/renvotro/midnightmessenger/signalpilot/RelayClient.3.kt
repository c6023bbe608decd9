package com.renvotro.midnightmessenger.signalpilot

import java.net.URLEncoder
import org.json.JSONException
import org.json.JSONObject
import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.InvalidKeyException
import org.signal.libsignal.protocol.InvalidKeyIdException

public class RelayClient {
    private val COMMUNITY_ID = Regex("^[0-9a-f-]{36}$")

    private var authToken: String? = null

    @Throws(JSONException::class)
    fun setInstall(installId: String) {
        request(
            "PUT",
            "/v1/founding/install",
            JSONObject().put("installId", installId),
        )
    }

    fun linkFounding(linkCode: String): JSONObject =
        request("POST", "/v1/founding/link", JSONObject().put("linkCode", linkCode))

    /** Vouch for an account; throws RelayException when the relay refuses. */
    fun vouch(accountId: String) {
        // Validation happens before the request, so an invalid id never reaches the relay.
        request("POST", "/v1/vouches", JSONObject().put("accountId", AccountId.requireValid(accountId)))
    }

    /** Poll relay notices newer than [after]. */
    fun notices(after: Long): JSONObject = request("GET", "/v1/notices?after=$after")

    /** Operator stats from the admin endpoint. */
    fun adminStats(): JSONObject = request("GET", "/v1/admin/stats")

    /** Clear an account's review (admin endpoint). */
    fun clearReview(accountId: String) {
        // The id is validated before it becomes part of the path.
        request("POST", "/v1/admin/reviews/${AccountId.requireValid(accountId)}/clear", JSONObject())
    }

    /** Claim a username with its claim code. */
    fun claimUsername(username: String, claimCode: String) {
        request(
            "PUT", "/v1/username",
            JSONObject().put("username", username).put("claimCode", claimCode),
        )
    }

    /** Mint an invite code. Returns (code, left), or null when the relay answers 404. */
    @Throws(RelayException::class)
    fun createInvite(): Pair<String, Int>? {
        return try {
            val json = request("POST", "/v1/invites", JSONObject())
            // A wrong-shaped body surfaces as a RelayException instead of a crash.
            val pair = try {
                val code = json.getString("code")
                // The invite code must be 8 to 64 URL-safe characters; anything else fails require
                // and is reported as malformed_response.
                require(Regex("^[A-Za-z0-9_-]{8,64}$").matches(code))
                code to json.getInt("left")
            } catch (e: JSONException) {
                throw RelayException(502, "malformed_response")
            } catch (e: IllegalArgumentException) {
                throw RelayException(502, "malformed_response")
            } catch (e: MalformedWireException) {
                throw RelayException(502, "malformed_response")
            } catch (e: InvalidKeyException) {
                throw RelayException(502, "malformed_response")
            }
            pair
        } catch (e: RelayException) {
            // The 502 thrown for a malformed body is also caught here, but since it is never 404
            // it is rethrown; only a relay 404 becomes null.
            if (e.status == 404) null else throw e
        }
    }

    /** Mint an invite together with the relay's disclosure block.
     *  Null on 404; wrong-shaped bodies become malformed_response. */
    @Throws(RelayException::class)
    fun createInviteWithDisclosure(): Reputation.InviteResult? {
        return try {
            val json = request("POST", "/v1/invites", JSONObject())
            try { Reputation.parseInvite(json) } catch (e: JSONException) {
                throw RelayException(502, "malformed_response")
            } catch (e: IllegalArgumentException) {
                throw RelayException(502, "malformed_response")
            } catch (e: MalformedWireException) {
                throw RelayException(502, "malformed_response")
            } catch (e: InvalidKeyException) {
                throw RelayException(502, "malformed_response")
            }
        } catch (e: RelayException) {
            if (e.status == 404) null else throw e
        }
    }

    /** Report time spent with [peer] between [firstAt] and [lastAt]. Returns the HTTP
     *  status and, cut to 40 chars, the body's "state" on 2xx or its "error" otherwise. */
    fun attestConnection(peer: String, minutes: Int, firstAt: Long, lastAt: Long): Pair<Int, String?> {
        val (code, body) = exchange(
            "POST", "/v1/connections/attest",
            JSONObject()
                .put("peer", AccountId.requireValid(peer))
                .put("minutes", minutes)
                .put("firstAt", firstAt)
                .put("lastAt", lastAt),
            true, 15_000,
        )
        // A body that is not JSON leaves json null, so detail is null while the status code is
        // still returned.
        val json = runCatching { JSONObject(body) }.getOrNull()
        // optString gives an empty string rather than null when the key is missing.
        val detail = if (code in 200..299) json?.optString("state") else json?.optString("error")
        // Caps the detail at 40 characters, e.g. a 100-character error keeps its first 40.
        return code to detail?.take(40)
    }

    /** The relay's summary of this account's connections; null when the relay returns nothing. */
    fun connectionsMe(): Reputation.Connections? =
        text("GET", "/v1/connections/me")?.let {
            // Parse failures of any kind are reported as a 502 malformed_response, matching
            // createInvite.
            try { Reputation.parseConnections(JSONObject(it)) }
            catch (e: JSONException) { throw RelayException(502, "malformed_response") }
            catch (e: IllegalArgumentException) { throw RelayException(502, "malformed_response") }
            catch (e: MalformedWireException) { throw RelayException(502, "malformed_response") }
            catch (e: InvalidKeyException) { throw RelayException(502, "malformed_response") }
        }

    /** This account's rank; null when the relay returns nothing. */
    @Throws(RelayException::class)
    fun rankMe(): Reputation.MyRank? =
        text("GET", "/v1/rank/me")?.let {
            try { Reputation.parseMyRank(JSONObject(it)) }
            catch (e: JSONException) { throw RelayException(502, "malformed_response") }
            catch (e: IllegalArgumentException) { throw RelayException(502, "malformed_response") }
            catch (e: MalformedWireException) { throw RelayException(502, "malformed_response") }
            catch (e: InvalidKeyException) { throw RelayException(502, "malformed_response") }
        }

    /** The public leaderboard; null when the relay returns nothing. */
    fun leaderboard(): Reputation.Board? =
        text("GET", "/v1/leaderboard")?.let {
            try { Reputation.parseBoard(JSONObject(it)) }
            catch (e: JSONException) { throw RelayException(502, "malformed_response") }
            catch (e: IllegalArgumentException) { throw RelayException(502, "malformed_response") }
            catch (e: MalformedWireException) { throw RelayException(502, "malformed_response") }
            catch (e: InvalidKeyException) { throw RelayException(502, "malformed_response") }
        }

    /** Opt in or out of the leaderboard. Returns false on 404; other failures throw. */
    fun setLeaderboard(optIn: Boolean): Boolean =
        try {
            // true is reached only when request returns without throwing.
            request("PUT", "/v1/accounts/me/leaderboard", JSONObject().put("optIn", optIn)); true
        } catch (e: RelayException) {
            if (e.status == 404) false else throw e
        }

    /** A community's leaderboard, in the same shape as [leaderboard]; null when the
     *  relay returns nothing. */
    fun communityLeaderboard(communityId: String): Reputation.Board? {
        // The id goes into the path, so it is checked first: 36 characters of lowercase hex and
        // hyphens, the UUID layout. Uppercase ids fail here before any request.
        require(COMMUNITY_ID.matches(communityId)) { "invalid community id" }
        return text("GET", "/v1/communities/$communityId/leaderboard")?.let {
            try { Reputation.parseBoard(JSONObject(it)) }
            catch (e: JSONException) { throw RelayException(502, "malformed_response") }
            catch (e: IllegalArgumentException) { throw RelayException(502, "malformed_response") }
            catch (e: MalformedWireException) { throw RelayException(502, "malformed_response") }
            catch (e: InvalidKeyException) { throw RelayException(502, "malformed_response") }
        }
    }

    /** Opt in or out of a community's leaderboard. Returns false on 404; other
     *  failures throw. */
    fun setCommunityBoard(communityId: String, optIn: Boolean): Boolean {
        // Same check as communityLeaderboard; a bad id throws IllegalArgumentException, not
        // RelayException.
        require(COMMUNITY_ID.matches(communityId)) { "invalid community id" }
        return try {
            request("PUT", "/v1/communities/$communityId/leaderboard", JSONObject().put("optIn", optIn))
            true
        } catch (e: RelayException) {
            if (e.status == 404) false else throw e
        }
    }

    /** This account's verification tier; null when the relay returns nothing. */
    fun tierMe(): VerificationTiers.Mine? =
        text("GET", "/v1/tier/me")?.let {
            try { VerificationTiers.parseMine(JSONObject(it)) }
            catch (e: JSONException) { throw RelayException(502, "malformed_response") }
            catch (e: IllegalArgumentException) { throw RelayException(502, "malformed_response") }
            catch (e: MalformedWireException) { throw RelayException(502, "malformed_response") }
            catch (e: InvalidKeyException) { throw RelayException(502, "malformed_response") }
        }

    /** Invites left, or null on 404. */
    @Throws(RelayException::class, JSONException::class)
    fun invitesLeft(): Int? = try {
        // A body without "left" throws JSONException, which is not mapped to RelayException or
        // null.
        request("GET", "/v1/invites").getInt("left")
    } catch (e: RelayException) {
        if (e.status == 404) null else throw e
    }

    /** Register the account's recovery key. */
    fun setRecovery(recoveryKey: ByteArray) {
        request("PUT", "/v1/accounts/me/recovery", JSONObject().put("recoveryKey", b64(recoveryKey)))
    }

    /**
     * Check a (username, recoveryKey) pair against the relay and return the account id it
     * recovers, without committing anything. Throws RelayException on failure.
     */
    @Throws(JSONException::class)
    fun recoverCheck(username: String, recoveryKey: ByteArray): String = recoverCheckWithWrap(username, recoveryKey).first

    /** Same check, also returning the account's recovery backup wrap, if any. */
    @Throws(JSONException::class)
    fun recoverCheckWithWrap(username: String, recoveryKey: ByteArray): Pair<String, AccountBackup.Wrap?> {
        val json = request(
            "POST", "/v1/accounts/recover/check",
            JSONObject().put("username", username).put("recoveryKey", b64(recoveryKey)),
            false,
        )
        // The returned account id is validated before use; a missing "backupWrap" gives a null
        // object to fromJson.
        return AccountId.requireValid(json.getString("accountId")) to
            AccountBackup.Wrap.fromJson(json.optJSONObject("backupWrap"), "recovery")
    }

    /**
     * Recover an existing account from (username, recoveryKey): publishes the store's
     * identity and newest pre-keys, replaces the recovery key and keeps the new auth token.
     */
    @Throws(JSONException::class, InvalidKeyException::class, InvalidKeyIdException::class)
    fun recover(
        username: String,
        recoveryKey: ByteArray,
        newRecoveryKey: ByteArray,
        store: ProtectedSignalStore,
        newBackupWrap: AccountBackup.Wrap? = null,
    ) {
        val identity = store.identity
        // maxBy throws NoSuchElementException when the store holds no signed pre-keys; the highest
        // id is taken as the newest.
        val signed = store.loadSignedPreKeys().maxBy { it.id }
        // Same rule for Kyber pre-keys: an empty store throws before any request is sent.
        val kyber = store.loadKyberPreKeys().maxBy { it.id }
        val payload = JSONObject()
            .put("username", username)
            .put("recoveryKey", b64(recoveryKey))
            .put("newRecoveryKey", b64(newRecoveryKey))
            .put("accountId", identity.accountId)
            .put("identityKey", b64(identity.identityKeyPair.publicKey.serialize()))
            .put("registrationId", identity.registrationId)
            .put("signedPreKey", keyJson(signed.id, signed.keyPair.publicKey.serialize(), signed.signature))
            .put("kyberPreKey", keyJson(kyber.id, kyber.keyPair.publicKey.serialize(), kyber.signature))
            .put("oneTimePreKeys", oneTimeJson(store, store.oneTimePreKeyIds()))
            .putOpt("newBackupWrap", newBackupWrap?.toJson())
        // The token is replaced only after the request succeeds and the body has "authToken"; on
        // any failure the previous token stays.
        authToken = request("POST", "/v1/accounts/recover", payload, false).getString("authToken")
    }

    fun getToken(): String? = authToken

    /** Set this account's username. */
    fun setUsername(username: String) {
        request("PUT", "/v1/username", JSONObject().put("username", username))
    }

    /** Look up a username in the directory; null on 404 unless the code is "cells_off". */
    fun lookup(username: String): DirectoryEntry? =
        try {
            // The username is form-encoded so characters like '/' or '?' cannot change the path; a
            // space becomes '+'.
            directoryEntry(request("GET", "/v1/directory/${URLEncoder.encode(username, "UTF-8")}"))
        } catch (e: RelayException) {
            // A 404 carrying code "cells_off" is rethrown, so callers can tell it apart from an
            // unknown username.
            if (e.status == 404 && e.code != "cells_off") null else throw e
        }

    /** Fetch the published identity key for an account id; null on 404. */
    fun identityOf(accountId: String): IdentityKey? =
        try {
            // A 404 means no published identity; other statuses propagate.
            directoryEntry(request("GET", "/v1/identity/${AccountId.requireValid(accountId)}")).identityKey
        } catch (e: RelayException) {
            if (e.status == 404) null else throw e
        }

    /**
     * Fetch another account's public pre-key bundle from the relay as a
     * [PublishedPreKeyBundle]. Null if the account is unknown.
     */
    fun fetchBundle(accountId: String): PublishedPreKeyBundle? =
        fetchBundleAndDevices(accountId)?.first

    /**
     * Fetch another account's bundle together with its device list ({@code devices}).
     * A malformed or absent list becomes null. The list must hold 1 to 8 distinct ids,
     * each in 1..127, or the whole list is dropped.
     */
    fun fetchBundleAndDevices(accountId: String): Pair<PublishedPreKeyBundle, List<Int>?>? {
        val json = try {
            // The id is validated before it is placed in the path, so a bad id throws before any
            // request.
            request("GET", "/v1/keys/${AccountId.requireValid(accountId)}")
        } catch (e: RelayException) {
            if (e.status == 404) return null else throw e  // only 404 means no account
        }
        val bundle = parseBundle(json, accountId)
        // Any failure while reading the list, including a ClassCastException from a non-numeric
        // entry or a failed require, turns the whole list into null while the bundle is still
        // returned.
        val devices = runCatching {
            json.optJSONArray("devices")?.let { arr ->
                require(arr.length() in 1..8)
                val ids = (0 until arr.length()).map { i ->
                    val number = arr.get(i) as Number
                    // Only Int entries pass, so a Double such as 3.0 or a Long beyond Int range
                    // drops the list even if its value would fit 1..127.
                    require(number is Int)
                    number.toInt().also { require(it in 1..127) }
                }
                // Duplicates drop the list, e.g. [1, 2, 2] gives a set of size 2 against a list of
                // size 3.
                ids.also { require(it.toSet().size == it.size) }
            }
        }.getOrNull()
        return bundle to devices
    }

}
