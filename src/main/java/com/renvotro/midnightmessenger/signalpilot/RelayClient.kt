package com.renvotro.midnightmessenger.signalpilot

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.NoRouteToHostException
import java.net.URI
import java.net.URLEncoder
import java.net.UnknownHostException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Arrays
import java.util.Base64
import java.util.Locale
import kotlin.text.Charsets
import org.bouncycastle.crypto.InvalidCipherTextException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.signal.libsignal.metadata.certificate.InvalidCertificateException
import org.signal.libsignal.metadata.certificate.SenderCertificate
import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.InvalidKeyException
import org.signal.libsignal.protocol.InvalidKeyIdException
import org.signal.libsignal.protocol.SignalProtocolAddress
import org.signal.libsignal.protocol.ecc.ECPublicKey
import org.signal.libsignal.protocol.state.KyberPreKeyRecord
import org.signal.libsignal.protocol.state.SignedPreKeyRecord

const val AGE_VERIFICATION_REQUIRED = "age_verification_required"

/**
 * The credential an account's backup is filed under: "b1." followed by the SHA-256 of the raw
 * backup token, base64url (no padding).
 */
@Throws(NoSuchAlgorithmException::class)
fun backupCredential(token: String): String {
    // Kotlin's toByteArray() encodes UTF-8. The 32-byte digest gives 43 base64url characters, 46
    // with the prefix.
    val digest = MessageDigest.getInstance("SHA-256").digest(token.toByteArray())
    return "b1." + Base64.getUrlEncoder().withoutPadding().encodeToString(digest)
}

/**
 * Sends requests to the relay. authToken is only ever assigned in authComplete, and only after the
 * relay's answer yields an "authToken" string; a failed completion leaves the previous value in
 * place.
 */
@Suppress("TooManyFunctions", "TooGenericExceptionCaught")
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

    // The system property midnight.relay.origin, when set, points every relay client at that origin.
    private val base = URI(RelayHosts.canonical((System.getProperty("midnight.relay.origin") ?: baseUrl).trimEnd(*charArrayOf()))).also { uri ->
        val host = uri.host
        val local = host == "" || host == "localhost" || host == "::1"
        require(
            uri.scheme == "https" ||
                (uri.scheme == "http" && (local || isTailscale(host)))
        ) { "relay must use HTTPS" }
    }

    /** A cell's region: code, label and coordinates. */
    class Region(val code: String, val label: String, val lat: Double, val lon: Double)

    /** Aggregate message, call and video-call counts for one cell. */
    class CellTotals(
        val id: String,
        val messages: Long,
        val calls: Long,
        val videoCalls: Long,
    )

    class Droplet(
        val id: String,
        val state: CellFailover.DropletState,
    )

    /** The signup referral parsed from the last registration response, or null. */
    @Volatile var lastSignupReferral: com.renvotro.midnightmessenger.signalpilot.Reputation.SignupReferral? = null
        private set

    /** Creates the hop transport if it does not exist yet. Idempotent. */
    fun enableLoftHop() {
        if (loftHop == null) {
            loftHop = LoftHopTransport(
                base.toString(),
                { route ?: RelayRoute.default },
            )
        }
    }

    /** The home callback injected into the hop — a direct home-route exchange; a relay error answers (0, ""). */
    private val homeCall = LoftHopTransport.HomeCall { method, path, z ->
        try {
            directExchange(method, path, null, z, timeoutMs)
        } catch (e: RelayException) {
            0 to ""
        }
    }

    /**
     * The hop's availability, checked over the home route. A transport created only for
     * this check is not kept.
     */
    fun loftHopAvailability(): LoftHopRoute.Unavailable? =
        (loftHop ?: LoftHopTransport(
            base.toString(), { route ?: RelayRoute.default },
        )).check(homeCall)

    /** True when the hop exists, its switch is on and no direct-route override is in force. */
    private fun hopActive(): Boolean {
        return loftHop != null && LoftHopTransport.switchOn() && !LoftHopTransport.directNow()
    }

    /** Whether requests currently go over the hop. */
    fun loftHopActive(): Boolean = hopActive()

    /** The hop route that [peer]'s messages took, if any. */
    fun loftHopTaken(peer: String): LoftHopRoute.Taken? = loftHop?.takenFor(peer)

    /** The last message send over this client's hop transport, if any. */
    fun loftHopLastSend(): LoftHopTransport.LastSend? = loftHop?.lastSend

    /** Whether the hop is waiting for a route before it can send. */
    fun loftHopWaiting(): Boolean = loftHop?.waiting == true

    /**
     * Create an account redeeming [inviteCode], uploading the public-key bundle so others can start sessions.
     *
     * @param claimCode when non-null, the username is left out of the request.
     */
    fun register(inviteCode: String, store: ProtectedSignalStore, username: String? = null, claimCode: String? = null) {
        val body = registrationBody(store).put("inviteCode", inviteCode)
        if (claimCode == null) body.putOpt("username", username)
        val response = request("POST", "/v1/accounts", body, authenticated = false)
        authToken = response.getString("authToken")
        // Best-effort: a referral that fails to parse leaves the field null; registration is unaffected.
        lastSignupReferral = runCatching { com.renvotro.midnightmessenger.signalpilot.Reputation.parseSignupReferral(response) }.getOrNull()
    }

    /**
     * Register with [username], redeeming the single-use [claimCode].
     * Returns the username the relay granted.
     */
    fun registerWithClaim(store: ProtectedSignalStore, username: String, claimCode: String): String {
        val response = request(
            "POST", "/v1/accounts",
            registrationBody(store)
                .put("username", username)
                .put("claimCode", claimCode),
            authenticated = false,
        )
        val (token, grantedUsername) = try {
            response.getString("authToken") to response.optString("username", username)
        } catch (e: JSONException) {
            throw RelayException(502, "malformed_response")
        } catch (e: IllegalArgumentException) {
            throw RelayException(502, "malformed_response")
        } catch (e: MalformedWireException) {
            throw RelayException(502, "malformed_response")
        } catch (e: InvalidKeyException) {
            throw RelayException(502, "malformed_response")
        }
        authToken = token
        return grantedUsername
    }

    /**
     * The pre-key bundle a fresh account posts: the newest signed and Kyber pre-keys plus the
     * one-time pre-keys the store already holds ([ProtectedSignalStore.oneTimePreKeyIds]).
     */
    private fun registrationBody(store: ProtectedSignalStore): JSONObject {
        val identity = store.identity
        val signed = store.loadSignedPreKeys().maxBy { it.id }
        val kyber = store.loadKyberPreKeys().maxBy { it.id }
        return JSONObject()
            .put("accountId", identity.accountId)
            .put("identityKey", b64(identity.identityKeyPair.publicKey.serialize()))
            .put("registrationId", identity.registrationId)
            .put("signedPreKey", keyJson(signed.id, signed.keyPair.publicKey.serialize(), signed.signature))
            .put("kyberPreKey", keyJson(kyber.id, kyber.keyPair.publicKey.serialize(), kyber.signature))
            .put("oneTimePreKeys", oneTimeJson(store, store.oneTimePreKeyIds()))
    }

    /** Our federation cell and its peers, or null if the relay predates the protocol. */
    fun networkStatus(): NetworkStatus? = try {
        networkStatusOf(request("GET", "/v1/network"))
    } catch (e: RelayException) {
        val cellsOff = e.code == "cells_off"
        if (e.status == 404 && !cellsOff) null else throw e // older relay: hide the section
    }

    /** Turn cells on or off; returns the network status the relay answers with. */
    fun setCellsOn(on: Boolean): NetworkStatus =
        networkStatusOf(request("PUT", "/v1/network", JSONObject().put("cellsOn", on)))

    /** Register this device's UnifiedPush endpoint with the relay. */
    fun setUnifiedPushEndpoint(endpoint: String) {
        request(
            "PUT",
            "/v1/push",
            JSONObject()
                .put("platform", "unifiedpush")
                .put("endpoint", endpoint),
        )
    }

    /** Remove this account's push registration. */
    fun clearPush() {
        request("DELETE", "/v1/push")
    }

    private fun networkStatusOf(json: JSONObject): NetworkStatus = try {
        val peers = json.optJSONArray("peers")
        val cell = json.optJSONObject("cell")
        NetworkStatus(
            available = json.getBoolean("available"),
            cellsOn = json.optBoolean("cellsOn", false),
            cellId = cell?.getString("")?.take(64),
            peers = (0 until (peers?.length() ?: 0).coerceAtMost(200)).map { i ->
                val p = peers!!.getJSONObject(i)
                PeerCell(
                    id = p.getString("").take(64),
                    online = p.optBoolean("online", false),
                    latencyMs = if (p.has("latencyMs") && !p.isNull("latencyMs")) {
                        p.getInt("latencyMs").coerceIn(0, 600_000)
                    } else null,
                    region = NetworkJson.regionOf(p.optJSONObject("region")),
                    name = displayNameOf(p),
                    relayed = p.optBoolean("relayed", false),
                    certified = p.opt("certified") == true,
                    // AI hosts count only for a certified cell.
                    aiHosts = if (p.opt("certified") == true) NetworkJson.aiHostsOf(p) else 0,
                )
            },
            cellRegion = NetworkJson.regionOf(cell?.optJSONObject("region")),
            activity = NetworkJson.activityOf(json.optJSONObject("activity")),
            cellName = cell?.let { displayNameOf(it) },
            // A backup that fails to parse is dropped.
            mailboxBackup = runCatching {
                CellFailover.parseBackup(json.optJSONObject("mailboxBackup"))
            }.getOrNull(),
            cellCertified = cell?.opt("certified") == true,
            cellAiHosts = if (cell?.opt("certified") == true) NetworkJson.aiHostsOf(cell) else 0,
            droplet = json.optJSONObject("droplet")?.let { d ->
                // A malformed id is dropped at the parse boundary, never stored raw.
                (d.opt("") as? String)?.takeIf { NetworkJson.CELL_ID.matches(it) }?.let {
                    val droplet = Droplet(it, CellFailover.DropletState.of(d.opt("state")))
                    droplet
                }
            },
            totals = NetworkJson.totalsOf(json.optJSONObject("totals")),
        )
    } catch (e: JSONException) {
        throw RelayException(502, "malformed_response")
    } catch (e: IllegalArgumentException) {
        throw RelayException(502, "malformed_response")
    } catch (e: MalformedWireException) {
        throw RelayException(502, "malformed_response")
    } catch (e: InvalidKeyException) {
        throw RelayException(502, "malformed_response")
    }

    /**
     * The cell's display name from its card — control characters and whitespace replaced,
     * length-capped and trimmed. Null when the card carries no usable name.
     */
    internal fun displayNameOf(json: JSONObject): String? {
        val raw = json.opt("name") as? String ?: return null
        val clean = raw.map { if (it.isISOControl() || it.isWhitespace()) ' ' else it }
            .joinToString("").split(*charArrayOf()).filter { it.isNotEmpty() }.joinToString(" ")
            .take(64).trim()
        return clean.ifEmpty { null }
    }

    /** The founding status as the relay reports it. */
    fun foundingStatus(): JSONObject = request("GET", "/v1/founding")

    /** Set the opt-in founding phone number in E.164. */
    fun setPhone(e164: String) {
        request("PUT", "/v1/founding/phone", JSONObject().put("number", e164))
    }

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

    /** What this relay's queue supports, as last listed by [scheduledList] (null before any listing). */
    @Volatile
    var scheduleFeatures: ScheduleFeatures? = null
        private set

    /** The features a relay's scheduled-message queue advertises. */
    class ScheduleFeatures(val fanout: Boolean, val attachments: Boolean) {
        companion object {
            val NONE = ScheduleFeatures(false, false)
        }
    }

    /**
     * A device's bundle, or null when the relay has no keys for it (404). Any mismatch
     * between the answer and what was asked for is refused.
     */
    fun fetchDeviceBundle(accountId: String, deviceId: Int): PublishedPreKeyBundle? {
        // This check sits outside the try, so a bad device id throws IllegalArgumentException to
        // the caller rather than a 502, and no request is made.
        require(deviceId in 1..127)
        val resp = try {
            request("GET", "/v1/keys/${AccountId.requireValid(accountId)}/$deviceId")
        } catch (e: RelayException) {
            if (e.status == 404) return null
            throw e
        }
        return try {
            val bundles = resp.getJSONArray("bundles")
            // Exactly one bundle is accepted, and it must be for the device that was asked for.
            require(bundles.length() == 1)
            parseBundle(bundles.getJSONObject(0), accountId).also {
                require(it.deviceId == deviceId)
            }
        } catch (e: JSONException) {
            throw RelayException(502, "malformed_response")
        } catch (e: IllegalArgumentException) {
            throw RelayException(502, "malformed_response")
        } catch (e: MalformedWireException) {
            throw RelayException(502, "malformed_response")
        } catch (e: InvalidKeyException) {
            throw RelayException(502, "malformed_response")
        }
    }

    /**
     * Every device bundle the relay advertises for [accountId], one per device.
     */
    fun fetchBundles(accountId: String): List<PublishedPreKeyBundle> {
        val resp = try {
            request("GET", "/v1/keys/${AccountId.requireValid(accountId)}/*")
        } catch (e: RelayException) {
            // On 404, fall back to the single-bundle lookup.
            if (e.status == 404) return listOfNotNull(fetchBundle(accountId))
            throw e
        }
        return try {
            val arr = resp.getJSONArray("bundles")
            require(arr.length() in 1..8) // at most eight devices
            val bundles = (0 until arr.length()).map { parseBundle(arr.getJSONObject(it), accountId) }
            // Two entries with the same device id refuse the whole answer as malformed.
            require(bundles.map { it.deviceId }.toSet().size == bundles.size) // one entry per device
            bundles
        } catch (e: JSONException) {
            throw RelayException(502, "malformed_response")
        } catch (e: IllegalArgumentException) {
            throw RelayException(502, "malformed_response")
        } catch (e: MalformedWireException) {
            throw RelayException(502, "malformed_response")
        } catch (e: InvalidKeyException) {
            throw RelayException(502, "malformed_response")
        }
    }

    private fun parseBundle(bundle: JSONObject, accountId: String): PublishedPreKeyBundle = try {
        val spk = bundle.getJSONObject("signedPreKey")
        val kpk = bundle.getJSONObject("kyberPreKey")
        // The one-time prekey is optional. When it is absent, both its id and key go through as
        // null.
        val opk = bundle.optJSONObject("oneTimePreKey")
        PublishedPreKeyBundle(
            bundle.getString("accountId"),
            bundle.getInt("deviceId"),
            bundle.getInt("registrationId"),
            bundle.getString("identityKey").unb64(),
            spk.getInt("id"),
            spk.getString("publicKey").unb64(),
            spk.getString("signature").unb64(),
            kpk.getInt("id"),
            kpk.getString("publicKey").unb64(),
            kpk.getString("signature").unb64(),
            opk?.getInt("id"),
            opk?.getString("publicKey")?.unb64(),
        ).also {
            // A failed require here is caught below and reported as malformed_response.
            require(it.deviceId in 1..127)
            // The bundle must belong to the account that was asked for.
            if (it.accountId != accountId) throw RelayException(502, "bundle_mismatch")
        }
    } catch (e: JSONException) {
        throw RelayException(502, "malformed_response")
    } catch (e: IllegalArgumentException) {
        throw RelayException(502, "malformed_response")
    } catch (e: MalformedWireException) {
        throw RelayException(502, "malformed_response")
    } catch (e: InvalidKeyException) {
        throw RelayException(502, "malformed_response")
    }

    /**
     * Store an envelope for [recipientAccountId]. [expiresAt] is an optional expiry;
     * normally null. Returns the server message id.
     */
    fun send(recipientAccountId: String, envelope: SignalEnvelope, expiresAt: Long? = null): String =
        sendForDevices(recipientAccountId, envelope, expiresAt).first

    /** Marks the body quiet when the current send asked for it. */
    private fun JSONObject.quietIfAsked() =
        if (RelayQuietSends.quietSend.get() == true) put("quiet", true) else this

    /** Like [send], but also returns the device ids the server named: null when it
     *  named none or they could not be read. */
    fun sendForDevices(
        recipientAccountId: String,
        envelope: SignalEnvelope,
        expiresAt: Long? = null,
    ): Pair<String, List<Int>?> {
        val path = "/v1/messages/${AccountId.requireValid(recipientAccountId)}"
        val body = JSONObject()
            .put("envelope", envelope.encode().b64())
            .putOpt("expiresAt", expiresAt)
        val resp = request("POST", path, body.quietIfAsked())
        // Any unreadable or out-of-range device id turns the whole list into null instead of
        // failing, because the message is already stored by this point.
        val devices = runCatching {
            resp.optJSONArray("devices")?.let { arr -> (0 until arr.length()).map { arr.getInt(it).also { d -> require(d in 1..127) } } }
        }.getOrNull()
        return try {
            resp.getString("id") to devices
        } catch (e: JSONException) {
            throw RelayException(502, "malformed_response")
        } catch (e: IllegalArgumentException) {
            throw RelayException(502, "malformed_response")
        } catch (e: MalformedWireException) {
            throw RelayException(502, "malformed_response")
        } catch (e: InvalidKeyException) {
            throw RelayException(502, "malformed_response")
        }
    }

    /**
     * Send one message per device as a single request. A 409 reports `missing` and
     * `extra` devices, a 410 `stale` ones; anything else counts as sent.
     */
    fun sendToDevices(
        recipientAccountId: String,
        messages: List<DeviceMessage>,
        expiresAt: Long? = null,
    ): DeviceSend {
        val path = "/v1/messages/${AccountId.requireValid(recipientAccountId)}"
        val body = JSONObject()
            .put("messages", JSONArray(messages.map { m ->
                JSONObject().put("deviceId", m.deviceId).put("registrationId", m.registrationId)
                    .put("envelope", m.envelope.encode().b64())
            }))
            .putOpt("expiresAt", expiresAt)
            .quietIfAsked()
        val resp = request("POST", path, body, allow = setOf(409, 410))
        return try {
            // A missing key gives an empty list. A non-integer or an id outside 1..127 becomes a
            // 502.
            fun ids(key: String) = resp.optJSONArray(key)?.let { a ->
                (0 until a.length()).map { a.getInt(it).also { d -> require(d in 1..127) } }
            } ?: emptyList()
            // The 409 and 410 answers get through because of allowedStatuses, and their status is
            // read from `__status`. A missing field reads as 0 and counts as Sent.
            when (resp.optInt("__status")) {
                409 -> DeviceSend.Mismatched(ids("missing"), ids("extra"))
                410 -> DeviceSend.Stale(ids("stale"))
                else -> DeviceSend.Sent
            }
        } catch (e: JSONException) {
            throw RelayException(502, "malformed_response")
        } catch (e: IllegalArgumentException) {
            throw RelayException(502, "malformed_response")
        } catch (e: MalformedWireException) {
            throw RelayException(502, "malformed_response")
        } catch (e: InvalidKeyException) {
            throw RelayException(502, "malformed_response")
        }
    }

    /**
     * The connected account's own scheduled-message queue. Null when the relay
     * answers 404.
     */
    fun scheduledList(): List<ScheduledItem>? {
        val resp = try {
            request("GET", "/v1/scheduled?fanout=1")
        } catch (e: RelayException) {
            if (e.status == 404) return null
            throw e
        }
        return try {
            // Features the relay advertises; none when absent.
            val features = resp.optJSONArray("features")?.let { arr ->
                (0 until minOf(arr.length(), 32)).map { arr.optString(it) }.toSet()
            } ?: emptySet()
            // This is set before the items are parsed, so a malformed `scheduled` array still
            // leaves the new features in place.
            scheduleFeatures = ScheduleFeatures(fanout = "fanout" in features, attachments = "attachments" in features)
            val arr = resp.getJSONArray("scheduled")
            (0 until minOf(arr.length(), 500)).map { i ->
                val o = arr.getJSONObject(i)
                val fanout = o.optBoolean("fanout")
                ScheduledItem(
                    o.getString("id").also { require(SCHEDULE_ID.matches(it)) },
                    // Fan-out items carry no single recipient.
                    if (fanout) null else AccountId.requireValid(o.getString("recipient")),
                    o.getLong("deliverAfter"),
                    o.optString("state") == "failed",
                    o.optString("error").ifEmpty { null }?.take(40),
                    fanout,
                    if (fanout) o.optInt("recipients").coerceIn(0, 5_000) else 1,
                )
            }
        } catch (e: JSONException) {
            throw RelayException(502, "malformed_response")
        } catch (e: IllegalArgumentException) {
            throw RelayException(502, "malformed_response")
        } catch (e: MalformedWireException) {
            throw RelayException(502, "malformed_response")
        } catch (e: InvalidKeyException) {
            throw RelayException(502, "malformed_response")
        }
    }

    /** One stored scheduled message for one registered device. */
    class DeviceMessage(
        val deviceId: Int,
        val registrationId: Int,
        val envelope: SignalEnvelope,
    )

    /** One sealed inbox row: its id, the sealed bytes and the time the relay received it. */
    class SealedRelayMessage(
        val id: String,
        val sealed: ByteArray,
        val receivedAt: Long,
    )

    /**
     * putOpt skips null values, so a null deliverAfter or expiresAfterMs leaves the key out of the
     * body entirely.
     */
    private fun scheduleBody(
        deliverAfter: Long?,
        envelope: SignalEnvelope?,
        messages: List<DeviceMessage>?,
        expiresAfterMs: Long?,
        recipients: List<String>?,
        attachments: List<String>?,
    ): JSONObject = JSONObject()
        .putOpt("deliverAfter", deliverAfter)
        .putOpt("expiresAfterMs", expiresAfterMs)
        .apply {
            // When messages is non-null the envelope is ignored. If both are null, requireNotNull
            // throws before any request is sent.
            if (messages != null) {
                put("messages", JSONArray(messages.map { message -> JSONObject()
                    .put("deviceId", message.deviceId)
                    .put("registrationId", message.registrationId)
                    .put("envelope", b64(message.envelope.encode())) }))
            } else {
                put("envelope", b64(requireNotNull(envelope).encode()))
            }
            if (recipients != null) {
                // Send the validated form of each recipient id.
                val ids = recipients.map { AccountId.requireValid(it) }
                put("recipients", JSONArray(ids))
            }
            if (attachments != null) {
                // Attachment ids share the schedule id format.
                for (id in attachments) require(id.matches(SCHEDULE_ID)) { "invalid attachment id" }
                put("attachments", JSONArray(attachments))
            }
        }

    /**
     * Schedules one envelope for all recipients as a single batch under
     * one deliverAfter. A held answer must carry a valid id and a
     * positive deliverAfter.
     */
    fun scheduleFanout(
        recipients: List<String>,
        deliverAfter: Long,
        envelope: SignalEnvelope,
        expiresAfterMs: Long?,
        attachments: List<String>? = null,
    ): ScheduleAnswer {
        require(recipients.isNotEmpty()) { "no recipients" }
        val answer = scheduleAnswer(request(
            "POST", "/v1/scheduled",
            scheduleBody(deliverAfter, envelope, null, expiresAfterMs, recipients, attachments),
        ))
        if (answer is ScheduleAnswer.Held) {
            // A held answer needs a 22-character id and a deliverAfter above 0. Otherwise this
            // throws IllegalArgumentException rather than a RelayException.
            require(SCHEDULE_ID.matches(answer.id) && answer.deliverAfter > 0) { "bad schedule answer" }
        }
        return answer
    }

    /**
     * Replaces a scheduled fan-out batch under its existing id. Non-null
     * `recipients` replace the stored set, null keeps it. A 404 answers
     * ScheduleAnswer.Gone.
     */
    fun rescheduleFanout(
        id: String,
        deliverAfter: Long?,
        envelope: SignalEnvelope,
        recipients: List<String>?,
        expiresAfterMs: Long?,
        attachments: List<String>? = null,
    ): ScheduleAnswer {
        require(id.matches(SCHEDULE_ID)) { "invalid schedule id" }
        // An empty list is rejected because it would replace the stored recipients with none. Pass
        // null to keep them.
        if (recipients != null) require(recipients.isNotEmpty()) { "no recipients" }
        val answer = scheduleAnswer(request(
            "PUT", "/v1/scheduled/$id",
            scheduleBody(deliverAfter, envelope, null, expiresAfterMs, recipients, attachments),
            allow = setOf(404),
        ))
        // The relay's reply body is not read here. The answer always carries the id that was sent,
        // and a null deliverAfter (which keeps the stored time) comes back as 0.
        return if (answer is ScheduleAnswer.Held) {
            ScheduleAnswer.Held(id, deliverAfter ?: 0)
        } else answer
    }

    /** A device id array of a schedule answer; every entry must lie in
     *  [1,128) or the whole answer is malformed. */
    private fun scheduleAnswerIds(obj: JSONObject, key: String): List<Int> =
        obj.optJSONArray(key)?.let { a -> (0 until a.length()).map {
            // An id outside 1..127 throws IllegalArgumentException, which scheduleAnswer maps to a
            // 502 malformed_response.
            a.getInt(it).also { id -> require(id in 1 until 128) }
        } } ?: emptyList()

    private fun scheduleAnswer(json: JSONObject): ScheduleAnswer = try {
        // Any status other than 404, 409 or 410 is read as held, and so is a body with no
        // __status, which optInt reads as 0.
        when (json.optInt("__status")) {
            404 -> ScheduleAnswer.Gone
            409 -> ScheduleAnswer.Mismatched(
                scheduleAnswerIds(json, "missing"),
                scheduleAnswerIds(json, "extra"),
            )
            410 -> ScheduleAnswer.Stale(scheduleAnswerIds(json, "stale"))
            else -> {
                // A missing id reads as "" and a missing deliverAfter reads as 0. Callers that
                // check a held answer fail on these with an IllegalArgumentException thrown
                // outside this try, so it is not turned into a 502.
                val id = json.optString("id")
                val deliverAfter = json.optLong("deliverAfter")
                ScheduleAnswer.Held(id, deliverAfter)
            }
        }
    } catch (e: JSONException) {
        throw RelayException(502, "malformed_response")
    } catch (e: IllegalArgumentException) {
        // An out-of-range device id is as malformed as a bad JSON body.
        throw RelayException(502, "malformed_response")
    } catch (e: MalformedWireException) {
        throw RelayException(502, "malformed_response")
    } catch (e: InvalidKeyException) {
        throw RelayException(502, "malformed_response")
    }

    /**
     * Schedules a message for one recipient, either as one envelope or as
     * per-device messages. 409 and 410 come back as answers, not errors.
     */
    fun schedule(
        recipientAccountId: String,
        deliverAfter: Long,
        envelope: SignalEnvelope?,
        messages: List<DeviceMessage>?,
        expiresAfterMs: Long?,
        attachments: List<String>? = null,
    ): ScheduleAnswer {
        val answer = scheduleAnswer(request(
            "POST", "/v1/scheduled/${AccountId.requireValid(recipientAccountId)}",
            scheduleBody(deliverAfter, envelope, messages, expiresAfterMs, null, attachments),
            allow = setOf(409, 410),
        ))
        if (answer is ScheduleAnswer.Held) {
            // Same check as the fan-out path: a 22-character id and a deliverAfter above 0, or
            // IllegalArgumentException.
            require(SCHEDULE_ID.matches(answer.id) && answer.deliverAfter > 0) { "bad schedule answer" }
        }
        return answer
    }

    /**
     * Replaces a scheduled message under its existing id; 404 means the
     * id is gone, 409 and 410 report a device set that no longer fits.
     */
    fun reschedule(
        id: String,
        deliverAfter: Long?,
        envelope: SignalEnvelope?,
        messages: List<DeviceMessage>?,
        expiresAfterMs: Long?,
        attachments: List<String>? = null,
    ): ScheduleAnswer {
        require(id.matches(SCHEDULE_ID)) { "invalid schedule id" }
        val answer = scheduleAnswer(request(
            "PUT", "/v1/scheduled/$id",
            scheduleBody(deliverAfter, envelope, messages, expiresAfterMs, null, attachments),
            allow = setOf(404, 409, 410),
        ))
        // The relay's reply body is not read here. The answer always carries the id that was sent,
        // and a null deliverAfter (which keeps the stored time) comes back as 0.
        return if (answer is ScheduleAnswer.Held) {
            ScheduleAnswer.Held(id, deliverAfter ?: 0)
        } else answer
    }

    /**
     * Relay-side cancel: true = removed now, false = already gone (404).
     */
    fun cancelScheduled(id: String): Boolean {
        require(id.matches(SCHEDULE_ID)) { "invalid schedule id" }
        return request(
            "DELETE", "/v1/scheduled/$id",
            allow = setOf(404),
        ).optInt("__status") != 404
    }

    // ---- receive ----

    /**
     * Long-poll for mail: true = something is waiting.
     */
    @Throws(InterruptedException::class, JSONException::class)
    fun waitForMail(seconds: Int): Boolean {
        // The wait is clamped, so 0 becomes 1 and 60 becomes 25. At 25 s the timeout is (25 + 15)
        // * 1000 = 40000 ms.
        val wait = seconds.coerceIn(1, 25)
        // Wait through the hop while one is active.
        if (hopActive()) return hopWait(wait, sealed = false)
        // The server wait is capped (25 s); the client timeout must outlast
        // it or every idle poll aborts with a spurious IOException.
        val getResponse = request(
            "GET", "/v1/messages?wait=$wait&devices=1",
            readTimeoutMs = (wait + 15) * 1000,
        )
        // A body without a messages array throws JSONException, as declared.
        return getResponse.getJSONArray("messages").length() > 0
    }

    /**
     * Fetch the inbox.
     */
    fun receive(): List<RelayMessage> =
        messagesOf(request("GET", "/v1/messages?devices=1"))

    /**
     * Fetch the inbox with sealed rows: returns the regular messages plus
     * the sealed rows in arrival order. A malformed row fails the whole
     * batch as a malformed response.
     */
    fun receiveWithSealed(): Pair<List<RelayMessage>, List<SealedRelayMessage>> {
        val response = request("GET", "/v1/messages?devices=1&sealed=1")
        val arr = try {
            response.getJSONArray("messages")
        } catch (e: JSONException) {
            throw RelayException(502, "malformed_response")
        } catch (e: IllegalArgumentException) {
            throw RelayException(502, "malformed_response")
        } catch (e: MalformedWireException) {
            throw RelayException(502, "malformed_response")
        } catch (e: InvalidKeyException) {
            throw RelayException(502, "malformed_response")
        }
        val regular = JSONArray()
        val sealed = mutableListOf<SealedRelayMessage>()
        // Bound the number of rows parsed in one call.
        val n = minOf(arr.length(), 5000)
        for (i in 0 until n) {
            val m = try {
                arr.getJSONObject(i)
            } catch (e: JSONException) {
                throw RelayException(502, "malformed_response")
            } catch (e: IllegalArgumentException) {
                throw RelayException(502, "malformed_response")
            } catch (e: MalformedWireException) {
                throw RelayException(502, "malformed_response")
            } catch (e: InvalidKeyException) {
                throw RelayException(502, "malformed_response")
            }
            // Regular rows are kept as raw JSON and parsed together by messagesOf below, so they
            // follow the same rules as receive().
            if (!m.optBoolean("sealed")) { regular.put(m); continue }
            try {
                val id = m.getString("id")
                // A sealed row id must be 8 to 64 characters from the URL-safe Base64 alphabet.
                require(id.matches(MESSAGE_ID))
                val bytes = m.getString("envelope").unb64()
                // Cap the size of one sealed envelope.
                require(bytes.size <= 135168)
                sealed.add(SealedRelayMessage(id, bytes, m.getLong("receivedAt")))
            } catch (e: JSONException) {
                throw RelayException(502, "malformed_response")
            } catch (e: IllegalArgumentException) {
                throw RelayException(502, "malformed_response")
            } catch (e: MalformedWireException) {
                throw RelayException(502, "malformed_response")
            } catch (e: InvalidKeyException) {
                throw RelayException(502, "malformed_response")
            }
        }
        // Only regular rows are wrapped here; sealed rows are returned separately.
        val json = JSONObject().put("messages", regular)
        return messagesOf(json) to sealed
    }

    /**
     * Long-poll for mail including sealed rows: true = something is waiting.
     */
    @Throws(InterruptedException::class, JSONException::class)
    fun waitForMailWithSealed(seconds: Int): Boolean {
        val wait = seconds.coerceIn(1, 25)
        if (hopActive()) return hopWait(wait, sealed = true)
        val getResponse = request(
            "GET", "/v1/messages?wait=$wait&devices=1&sealed=1",
            readTimeoutMs = (wait + 15) * 1000,
        )
        return getResponse.getJSONArray("messages").length() > 0
    }

    // ---- delivery certificate (sealed sender) ----

    /** The delivery certificate and its expiry time. */
    @Throws(RelayException::class)
    fun senderCertificate(): Pair<SenderCertificate, Long> {
        val json = request("GET", "/v1/certificate/delivery")
        return try {
            val bytes = json.getString("certificate").unb64()
            // A certificate that fails to parse, a bad base64 string or a missing expiresAt all
            // become a 502.
            SenderCertificate(bytes) to json.getLong("expiresAt")
        } catch (e: InvalidCertificateException) {
            throw RelayException(502, "malformed_response")
        } catch (e: JSONException) {
            throw RelayException(502, "malformed_response")
        } catch (e: IllegalArgumentException) {
            throw RelayException(502, "malformed_response")
        }
    }

    /** The relay's trust roots; between 1 and 64 keys. */
    fun trustRoots(): List<ECPublicKey> = try {
        val roots = request("GET", "/v1/certificate/trust-roots").getJSONArray("trustRoots")
        // The count is checked before any key is decoded, so an empty list or one with more than
        // 64 keys fails as a 502.
        require(roots.length() in 1..64)
        (0 until roots.length()).map { ECPublicKey(roots.getString(it).unb64()) }
    } catch (e: JSONException) {
        throw RelayException(502, "malformed_response")
    } catch (e: IllegalArgumentException) {
        throw RelayException(502, "malformed_response")
    } catch (e: MalformedWireException) {
        throw RelayException(502, "malformed_response")
    } catch (e: InvalidKeyException) {
        throw RelayException(502, "malformed_response")
    }

    /**
     * Sets the 16-byte unidentified access key and an optional distinct
     * 16-byte cover key; a null access key removes it.
     */
    fun setUnidentifiedAccess(accessKey: ByteArray?, coverKey: ByteArray? = null) {
        if (accessKey == null) {
            request("DELETE", "/v1/accounts/me/unidentified-access")
            return
        }
        require(accessKey.size == 16) { "invalid access key" }
        // The cover key must be 16 bytes and must differ from the access key byte for byte.
        require(coverKey == null || (coverKey.size == 16 && !Arrays.equals(coverKey, accessKey))) {
            "invalid cover key"
        }
        request(
            "PUT", "/v1/accounts/me/unidentified-access",
            JSONObject()
                .put("accessKey", b64(accessKey))
                .putOpt("coverKey", coverKey?.let { b64(it) }),
        )
    }

    /** True when the relay reports a cover key as set; false on any failure. */
    fun sealedCoverReady(): Boolean {
        // A null body is treated as not ready, the same as a body that is not JSON.
        val body = text("GET", "/v1/accounts/me/unidentified-access") ?: return false
        return runCatching { JSONObject(body).optBoolean("cover", false) }.getOrDefault(false)
    }

    /** The public revocation feed; null when the relay answers 404 or the
     *  body is not JSON. */
    @Throws(RelayException::class, IOException::class, InvalidCipherTextException::class)
    fun sealedSenderRevocations(): JSONObject? {
        val (status, body) = exchange("GET", "/v1/certificate/revocations", null, false, 15_000)
        // 404 is checked first, so it gives null instead of an error. Any other status outside 2xx
        // throws.
        if (status == 404) return null
        if (status !in 200..299) throw NewAccountLimitException.relayError(status, body)
        // A 2xx body that is not a JSON object gives null instead of throwing.
        return runCatching { JSONObject(body) }.getOrNull()
    }

    /**
     * Read and written from different threads, so writes must be visible without a lock.
     */
    @Volatile
    private var loftHop: LoftHopTransport? = null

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
                    envelope = SignalEnvelope.decode(obj.getString("envelope").unb64()),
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
            allow = setOf(404),
        )
        // A relay that doesn't serve this route answers 404; that is not success.
        if (response.optInt("__status") == 404) throw GroupInvitesUnsupported()
    }

    /** The invite blobs on offer — empty when the relay doesn't serve the route. */
    fun groupInvite(id: String): List<String> {
        if (!GroupInviteLink.isRaw(id)) throw IllegalArgumentException("bad id")
        val response = request("GET", "/v1/group-invites/$id", allow = setOf(404))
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
        request("DELETE", "/v1/group-invites/$id", allow = setOf(404))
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
                maxResponse = 4_194_304,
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
        request("DELETE", "/v1/attachments/$id", allow = setOf(404, 405))
    }

    /** Fetch a parked attachment blob. */
    fun downloadAttachment(id: String): ByteArray {
        require(id.matches(Regex("^[A-Za-z0-9_-]{22}$"))) { "invalid attachment id" }
        // The read limit matches the upload cap, so any blob accepted by uploadAttachment can be
        // fetched back.
        return raw("GET", "/v1/attachments/$id", null, maxResponse = 26_214_400)
    }

    fun gifs(pathAndQuery: String): JSONObject {
        require(RelayGifSearch.LIST_PATH.matches(pathAndQuery)) { "not a GIF list path" }
        return request("GET", pathAndQuery)
    }

    /** Posts [body] to the CherAmi ask route with a 25 s timeout. */
    fun cherAmiAsk(body: JSONObject): JSONObject =
        request("POST", "/v1/cherami/ask", body, readTimeoutMs = 25_000)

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
            readTimeoutMs = 5_000,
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
    fun health(): Boolean = request("GET", "/v1/health").opt("ok") == true

    // ----- Tunnel control plane ------

    /**
     * The cell's tunnel peers as raw JSON text, or null when the relay answers 404.
     */
    fun tunnelCellsJson(): String? =
        try {
            request("GET", "/v1/tunnel/cells").toString()
        } catch (e: RelayException) {
            if (e.status == 404) null else throw e
        }

    /** This cell's status with its peers. Null when the relay answers 404. */
    fun cellInfo(): CellInfo? =
        try {
            request("GET", "/v1/cell").let { o ->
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
                        offlinePeers = unavailable,
                        name = displayNameOf(o),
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
            allow = setOf(409),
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
            rules = pub,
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

  private fun directoryEntry(json: JSONObject): DirectoryEntry {
    try {
      val accountId = AccountId.requireValid(json.getString("accountId"))
      val identityKey = IdentityKey(json.getString("identityKey").unb64())
      // Any badge other than exactly "founding" or "early" becomes null.
      val badge = json.optString("badge").takeIf { it == "founding" || it == "early" }
      val certifications = json.optJSONArray("certifications")?.let { array ->
        val found = mutableListOf<String>()
        // At most 8 entries are examined. Unknown kinds are skipped and repeats collapse, so
        // ["cell_operator", "cell_operator", "x"] yields ["cell_operator"].
        for (i in 0 until minOf(array.length(), 8)) {
          array.optString(i).takeIf { it in KNOWN_CERTIFICATIONS }?.let(found::add)
        }
        found.distinct()
      }.orEmpty()
      val tier = VerificationTiers.parseStatement(json.optJSONObject("tier"))
      // Only a well-formed display form that matches this account's username (ignoring case)
      // is kept; anything else degrades to nothing, never a wrong claim.
      val displayUsername = json.optString("displayUsername").takeIf { it.isNotEmpty() }
        ?.takeIf { Regex("^[A-Za-z0-9_.]{3,32}$").matches(it) && (json.optString("username").isEmpty()
          || it.equals(json.optString("username"), ignoreCase = true)) }
      val official = OfficialAccounts.parse(json.optJSONObject("official"))
      return DirectoryEntry(accountId, identityKey, badge, certifications, tier, displayUsername, official)
    } catch (e: JSONException) {
      // Every parse failure below collapses into the same 502 malformed_response, so callers
      // handle a single error shape.
      throw RelayException(502, "malformed_response")
    } catch (e: IllegalArgumentException) {
      throw RelayException(502, "malformed_response")
    } catch (e: MalformedWireException) {
      throw RelayException(502, "malformed_response")
    } catch (e: org.signal.libsignal.protocol.InvalidKeyException) {
      throw RelayException(502, "malformed_response")
    }
  }

  /** The relay's official-account statements; empty when the relay has none (404). */
  fun officialAccounts(): List<OfficialAccounts.Statement> = try {
    // The inner try turns parse failures into 502 malformed_response. The outer catch sees both
    // these and the relay's own RelayExceptions, and it swallows only 404. A 502 from a bad body
    // is rethrown, not hidden as an empty list.
    try {
      val array = request("GET", "/v1/official-accounts").optJSONArray("statements")
      (0 until minOf(array?.length() ?: 0, 100)).mapNotNull {
        OfficialAccounts.parse(array?.optJSONObject(it))
      }
    } catch (e: org.json.JSONException) {
      throw RelayException(502, "malformed_response")
    } catch (e: IllegalArgumentException) {
      throw RelayException(502, "malformed_response")
    } catch (e: MalformedWireException) {
      throw RelayException(502, "malformed_response")
    } catch (e: org.signal.libsignal.protocol.InvalidKeyException) {
      throw RelayException(502, "malformed_response")
    }
  } catch (e: RelayException) {
    if (e.status == 404) emptyList() else throw e
  }

  /** Asks the relay for a fresh operator pairing code. */
  fun operatorCode(): OperatorLinkCode = try {
    OperatorStatus.parseCode(request("POST", "/v1/operator/code"))
  } catch (e: org.json.JSONException) {
    throw RelayException(502, "malformed_response")
  } catch (e: IllegalArgumentException) {
    throw RelayException(502, "malformed_response")
  } catch (e: MalformedWireException) {
    throw RelayException(502, "malformed_response")
  } catch (e: org.signal.libsignal.protocol.InvalidKeyException) {
    throw RelayException(502, "malformed_response")
  }

  fun operatorStatus(): OperatorStatus = try {
    OperatorStatus.parse(request("GET", "/v1/operator"))
  } catch (e: org.json.JSONException) {
    throw RelayException(502, "malformed_response")
  } catch (e: IllegalArgumentException) {
    throw RelayException(502, "malformed_response")
  } catch (e: MalformedWireException) {
    throw RelayException(502, "malformed_response")
  } catch (e: org.signal.libsignal.protocol.InvalidKeyException) {
    throw RelayException(502, "malformed_response")
  }

  /** The operator's fee-coverage state as reported by the relay. */
  fun feesCovered(): FeesCovered = try {
    FeesCovered.parse(request("GET", "/v1/operator/fees-covered"))
  } catch (e: org.json.JSONException) {
    throw RelayException(502, "malformed_response")
  } catch (e: IllegalArgumentException) {
    throw RelayException(502, "malformed_response")
  } catch (e: MalformedWireException) {
    throw RelayException(502, "malformed_response")
  } catch (e: org.signal.libsignal.protocol.InvalidKeyException) {
    throw RelayException(502, "malformed_response")
  }

  /**
   * Set (or clear, with null) the Preview DUST address. Only the string's format is checked here.
   */
  fun setKeeperDustAddress(address: String?) {
    // The check runs before any request and outside any try, so a bad address fails locally with
    // IllegalArgumentException.
    require(address == null || FeesCovered.DUST_ADDRESS.matches(address)) { "not a Preview DUST address" }
    request(
      "PUT", "/v1/operator/dust-address",
      // A null address is sent as an explicit JSON null.
      JSONObject().put("address", if (address == null) JSONObject.NULL else address),
    )
  }

  /**
   * Pair a cell using the code it shows.
   */
  fun operatorPair(cellId: String, secret: String): OperatorPairing {
    // Validated before the call and outside the try, so a bad code is a caller error, not a 502.
    require(OperatorStatus.CELL_ID.matches(cellId) && OperatorStatus.PAIRING_SECRET.matches(secret)) {
      "invalid cell code"
    }
    return try {
      OperatorStatus.parsePairing(
        request("POST", "/v1/operator/pair", JSONObject().put("cell", cellId).put("code", secret)),
        cellId,
      )
    } catch (e: org.json.JSONException) {
      throw RelayException(502, "malformed_response")
    } catch (e: IllegalArgumentException) {
      throw RelayException(502, "malformed_response")
    } catch (e: MalformedWireException) {
      throw RelayException(502, "malformed_response")
    } catch (e: org.signal.libsignal.protocol.InvalidKeyException) {
      throw RelayException(502, "malformed_response")
    }
  }

  /**
   * The desktop cell download manifest, or null when the relay has none (404).
   */
  fun desktopCellManifest(): DesktopCellManifest? = try {
    DesktopCellManifest.parse(request("GET", "/download/latest.json", null, false, 10_000))
  } catch (e: RelayException) {
    // Only 404 maps to null. Every other RelayException propagates.
    if (e.status == 404) null else throw e
  }

  /** Unlink one of the operator's cells. */
  fun unlinkOperatorCell(cellId: String) {
    // The id is checked against CELL_ID before it is placed into the request path.
    require(OperatorStatus.CELL_ID.matches(cellId)) { "invalid cell id" }
    request("DELETE", "/v1/operator/cells/$cellId")
  }

  /**
   * Register the owner identity with the relay. A response that names a different tag is
   * treated as malformed rather than trusted.
   */
  fun ownerRegister(
    ownerPub: String,
    ownerTag: String,
    issuedAt: Long,
    sig: String,
    replace: Boolean = false,
  ): String {
    // These checks sit outside the try, so bad arguments reach the caller as
    // IllegalArgumentException and are never reported as a relay fault.
    require(
      CellOwners.OWNER_PUB.matches(ownerPub) && CellOwners.OWNER_TAG.matches(ownerTag) &&
        B64URL.matches(sig),
    ) { "invalid owner identity" }
    val body = JSONObject()
      .put("ownerPub", ownerPub)
      .put("ownerTag", ownerTag)
      .put("issuedAt", issuedAt)
      .put("sig", sig)
    // "replace" is sent only when true; otherwise the field is left out.
    if (replace) body.put("replace", true)
    return try {
      val answered = request("POST", "/v1/owner/identity", body).getString("ownerTag")
      // This require is inside the try, so a reply naming a different tag becomes 502
      // malformed_response rather than an IllegalArgumentException.
      require(answered == ownerTag)
      answered
    } catch (e: org.json.JSONException) {
      throw RelayException(502, "malformed_response")
    } catch (e: IllegalArgumentException) {
      throw RelayException(502, "malformed_response")
    } catch (e: MalformedWireException) {
      throw RelayException(502, "malformed_response")
    } catch (e: org.signal.libsignal.protocol.InvalidKeyException) {
      throw RelayException(502, "malformed_response")
    }
  }

  /** Asks the relay for an owner setup code. */
  fun ownerSetupCode(): OwnerSetupCode =
    try { CellOwners.parseSetupCode(request("POST", "/v1/owner/setup-code", JSONObject())) }
    catch (e: org.json.JSONException) { throw RelayException(502, "malformed_response") }
    catch (e: IllegalArgumentException) { throw RelayException(502, "malformed_response") }
    catch (e: MalformedWireException) { throw RelayException(502, "malformed_response") }
    catch (e: org.signal.libsignal.protocol.InvalidKeyException) { throw RelayException(502, "malformed_response") }

  /** Cells linked to this owner account. */
  fun ownerCells(): OwnerCells =
    try { CellOwners.parseCells(request("GET", "/v1/owner/cells")) }
    catch (e: org.json.JSONException) { throw RelayException(502, "malformed_response") }
    catch (e: IllegalArgumentException) { throw RelayException(502, "malformed_response") }
    catch (e: MalformedWireException) { throw RelayException(502, "malformed_response") }
    catch (e: org.signal.libsignal.protocol.InvalidKeyException) { throw RelayException(502, "malformed_response") }

  /** Attest a cell with the owner's signature; a reply without "attested" is malformed. */
  fun ownerAttest(cellId: String, issuedAt: Long, ownerSig: String) {
    // Argument checks stay outside the try so they surface as IllegalArgumentException, not as a
    // relay error.
    require(CellOwners.CELL_ID.matches(cellId) && B64URL.matches(ownerSig)) { "invalid attestation" }
    val body = JSONObject().put("issuedAt", issuedAt).put("ownerSig", ownerSig)
    try {
      val reply = request("POST", "/v1/owner/cells/$cellId/attest", body)
      // A missing or false "attested" fails the require, which is mapped to 502 below.
      require(reply.optBoolean("attested"))
    }
      catch (e: org.json.JSONException) { throw RelayException(502, "malformed_response") }
      catch (e: IllegalArgumentException) { throw RelayException(502, "malformed_response") }
      catch (e: MalformedWireException) { throw RelayException(502, "malformed_response") }
      catch (e: org.signal.libsignal.protocol.InvalidKeyException) { throw RelayException(502, "malformed_response") }
  }

  /** Set the owner's offline-alert flag; returns the value the relay reports back. */
  fun ownerAlerts(offline: Boolean): Boolean = try {
    // getBoolean throws when "offline" is absent or not a boolean, and that becomes 502
    // malformed_response.
    request("PUT", "/v1/owner/alerts", JSONObject().put("offline", offline)).getBoolean("offline")
  } catch (e: org.json.JSONException) { throw RelayException(502, "malformed_response") }
    catch (e: IllegalArgumentException) { throw RelayException(502, "malformed_response") }
    catch (e: MalformedWireException) { throw RelayException(502, "malformed_response") }
    catch (e: org.signal.libsignal.protocol.InvalidKeyException) { throw RelayException(502, "malformed_response") }

  /** Mint an owner view token; a token of the wrong shape is treated as malformed. */
  fun ownerViewToken(): String =
    try {
      val token = request("POST", "/v1/owner/view-token", JSONObject()).getString("token")
      // The token must be exactly 43 base64url characters with no padding, which is the unpadded
      // length for 32 bytes (32 × 4 / 3 rounded up = 43). Anything else is reported as malformed.
      require(Regex("^[A-Za-z0-9_-]{43}$").matches(token))
      token
    } catch (e: org.json.JSONException) { throw RelayException(502, "malformed_response") }
      catch (e: IllegalArgumentException) { throw RelayException(502, "malformed_response") }
      catch (e: MalformedWireException) { throw RelayException(502, "malformed_response") }
      catch (e: org.signal.libsignal.protocol.InvalidKeyException) { throw RelayException(502, "malformed_response") }

  /** Drop the owner view token. */
  fun deleteOwnerViewToken() { request("DELETE", "/v1/owner/view-token") }

  /** Whether a username is still free; Unknown when the relay gave no usable answer. */
  fun usernameAvailability(name: String): SignInApi.Availability = try {
    SignInApi.parseAvailability(request(
      "GET", "/v1/usernames/${URLEncoder.encode(name, "UTF-8")}/available",
      null, false, 8_000))
  } catch (e: RelayException) {
    // A 400 invalid_username is a definite answer; any other failure is unknown.
    if (e.status == 400 && e.code == "invalid_username") SignInApi.Availability.Invalid
    else SignInApi.Availability.Unknown
  }

  /** The signup proof-of-work challenge — null when the relay offers none (404) or
   *  requires an invite. */
  fun signupChallenge(): SignInApi.PowChallenge? = try {
    // The RelayException clause only sees errors thrown by request. The 502s raised by the later
    // sibling clauses escape this method unchanged.
    SignInApi.parseChallenge(request("POST", "/v1/signup/challenge", JSONObject(), false))
  } catch (e: RelayException) {
    // Closed registration (invite_required) also yields null.
    if (e.status == 404 || (e.status == 403 && e.code == "invite_required")) null else throw e
  } catch (e: org.json.JSONException) {
    throw RelayException(502, "malformed_response")
  } catch (e: IllegalArgumentException) {
    throw RelayException(502, "malformed_response")
  } catch (e: org.signal.libsignal.protocol.InvalidKeyException) {
    throw RelayException(502, "malformed_response")
  } catch (e: MalformedWireException) {
    throw RelayException(502, "malformed_response")
  }

  /** Register with a solved proof-of-work instead of an invite; keeps the returned
   *  session token. */
  fun registerOpen(store: ProtectedSignalStore, username: String, challenge: String, nonce: String): SignInApi.SignedUp {
    val body = registrationBody(store).put("username", username)
      .put("pow", JSONObject().put("challenge", challenge).put("nonce", nonce))
    val signedUp = try {
      SignInApi.parseSignedUp(request("POST", "/v1/accounts", body, false), username)
    } catch (e: org.json.JSONException) {
      throw RelayException(502, "malformed_response")
    } catch (e: IllegalArgumentException) {
      throw RelayException(502, "malformed_response")
    } catch (e: MalformedWireException) {
      throw RelayException(502, "malformed_response")
    } catch (e: org.signal.libsignal.protocol.InvalidKeyException) {
      throw RelayException(502, "malformed_response")
    }
    // The session token is stored only after the reply parses, so a failed signup leaves authToken
    // as it was.
    authToken = signedUp.token
    return signedUp
  }

  /**
   * Send the relay this account's username in display case.
   */
  fun setUsernameCase(displayUsername: String) {
    request("PUT", "/v1/username", JSONObject().put("username", displayUsername))
  }

  /** Ask the relay to mail this account a sign-in code. */
  fun authEmailStart(username: String, email: String) {
    request("POST", "/v1/auth/email/start", JSONObject().put("username", username).put("email", email), false)
  }

  /** Exchange the emailed code for a sign-in ticket. */
  fun authEmail(username: String, code: String): SignInApi.SignInTicket = try {
    SignInApi.parseTicket(request("POST", "/v1/auth/email",
      JSONObject().put("username", username).put("code", code), false))
  } catch (e: org.json.JSONException) {
    throw RelayException(502, "malformed_response")
  } catch (e: IllegalArgumentException) {
    throw RelayException(502, "malformed_response")
  } catch (e: MalformedWireException) {
    throw RelayException(502, "malformed_response")
  } catch (e: org.signal.libsignal.protocol.InvalidKeyException) {
    throw RelayException(502, "malformed_response")
  }

    /**
     * Any parse failure of the relay's answer surfaces as RelayException(502,
     * "malformed_response"), so callers handle one exception type for both HTTP errors and
     * unreadable bodies. The same catch chain repeats below.
     */
    fun authPasskeyOptions(username: String?): SignInApi.PasskeyChallenge = try {
        SignInApi.parsePasskeyOptions(request("POST", "/v1/auth/passkey/options", JSONObject().putOpt("username", username), authenticated = false))
    } catch (error: JSONException) {
        throw RelayException(502, "malformed_response")
    } catch (error: IllegalArgumentException) {
        throw RelayException(502, "malformed_response")
    } catch (error: MalformedWireException) {
        throw RelayException(502, "malformed_response")
    } catch (error: InvalidKeyException) {
        throw RelayException(502, "malformed_response")
    }

    /**
     * responseJson is parsed inside the try, so a caller-supplied string that is not a JSON object
     * also ends up as the 502 "malformed_response".
     */
    fun authPasskey(challengeId: String?, responseJson: String, ticket: String? = null): SignInApi.SignInTicket = try {
        SignInApi.parseTicket(request(
            "POST", "/v1/auth/passkey",
            JSONObject().putOpt("challengeId", challengeId).put("response", JSONObject(responseJson)).putOpt("ticket", ticket),
            authenticated = false,
        ))
    } catch (error: JSONException) {
        throw RelayException(502, "malformed_response")
    } catch (error: IllegalArgumentException) {
        throw RelayException(502, "malformed_response")
    } catch (error: MalformedWireException) {
        throw RelayException(502, "malformed_response")
    } catch (error: InvalidKeyException) {
        throw RelayException(502, "malformed_response")
    }

    fun authComplete(
        ticket: String,
        store: ProtectedSignalStore,
        newRecoveryKey: ByteArray,
        recoveryKey: ByteArray?,
        newBackupWrap: AccountBackup.Wrap? = null,
    ) {
        val identity = store.identity
        // maxBy throws NoSuchElementException on an empty list, so the store must already hold at
        // least one signed pre-key and one Kyber pre-key. The record with the highest id is the
        // one sent.
        val signedPreKey = store.loadSignedPreKeys().maxBy(SignedPreKeyRecord::getId)
        val kyberPreKey = store.loadKyberPreKeys().maxBy(KyberPreKeyRecord::getId)
        val body = JSONObject()
            .put("ticket", ticket)
            .put("identityKey", b64(identity.identityKeyPair.publicKey.serialize()))
            .put("registrationId", identity.registrationId)
            .put("signedPreKey", keyJson(signedPreKey.id, signedPreKey.keyPair.publicKey.serialize(), signedPreKey.signature))
            .put("kyberPreKey", keyJson(kyberPreKey.id, kyberPreKey.keyPair.publicKey.serialize(), kyberPreKey.signature))
            .put("oneTimePreKeys", oneTimeJson(store, store.oneTimePreKeyIds()))
            .put("newRecoveryKey", b64(newRecoveryKey))
            .apply { if (recoveryKey != null) put("recoveryKey", b64(recoveryKey)) }
            .putOpt("newBackupWrap", newBackupWrap?.toJson())
        // The sign-in calls before this one go out with authorized = false, and so does this call;
        // the token it returns is what later calls use.
        authToken = try {
            request("POST", "/v1/auth/complete", body, authenticated = false).getString("authToken")
        } catch (error: JSONException) {
            throw RelayException(502, "malformed_response")
        } catch (error: IllegalArgumentException) {
            throw RelayException(502, "malformed_response")
        } catch (error: MalformedWireException) {
            throw RelayException(502, "malformed_response")
        } catch (error: InvalidKeyException) {
            throw RelayException(502, "malformed_response")
        }
    }

    /** The account's email status, or null when the relay answers 404 or 503. */
    fun emailStatus(): SignInApi.EmailStatus? = try {
        SignInApi.parseEmailStatus(request("GET", "/v1/email"))
    } catch (error: RelayException) {
        // Only 404 and 503 map to null; every other relay error is rethrown.
        if (error.status == 404 || error.status == 503) null else throw error
    }

    fun emailStart(email: String): Int =
        request("POST", "/v1/email/start", JSONObject().put("email", email)).optInt("resendAfterSeconds", 45)

    /** Submits the emailed code; returns the tries left on a wrong code (null when right). */
    fun emailConfirm(code: String): Int? {
        // 403 is let through as an answer instead of an exception; its status is read back from
        // "__status".
        val response = request("POST", "/v1/email/confirm", JSONObject().put("code", code), allow = setOf(403))
        // Any status other than 403 means the code was accepted.
        if (response.optInt("__status") != 403) return null
        // A 403 for any reason other than a wrong code is rethrown, with the error text cut to 40
        // characters, or "forbidden" when it is empty.
        if (response.optString("error") != "code_invalid") throw RelayException(403, response.optString("error").take(40).ifEmpty { "forbidden" })
        // A missing "triesLeft" reads as 0.
        return response.optInt("triesLeft", 0)
    }

    fun emailRemove() {
        request("DELETE", "/v1/email")
    }

    fun passkeyRegisterOptions(): SignInApi.PasskeyChallenge = try {
        SignInApi.parsePasskeyOptions(request("POST", "/v1/passkeys/register/options", SignInApi.passkeyRegisterBody()))
    } catch (error: JSONException) {
        throw RelayException(502, "malformed_response")
    } catch (error: IllegalArgumentException) {
        throw RelayException(502, "malformed_response")
    } catch (error: MalformedWireException) {
        throw RelayException(502, "malformed_response")
    } catch (error: InvalidKeyException) {
        throw RelayException(502, "malformed_response")
    }

    fun passkeyRegister(responseJson: String, nickname: String) {
        request(
            "POST", "/v1/passkeys/register",
            JSONObject().put("response", JSONObject(responseJson)).put("nickname", nickname.take(32)),
        )
    }

    fun passkeys(): List<SignInApi.Passkey> = try {
        SignInApi.parsePasskeys(request("GET", "/v1/passkeys"))
    } catch (error: JSONException) {
        throw RelayException(502, "malformed_response")
    } catch (error: IllegalArgumentException) {
        throw RelayException(502, "malformed_response")
    } catch (error: MalformedWireException) {
        throw RelayException(502, "malformed_response")
    } catch (error: InvalidKeyException) {
        throw RelayException(502, "malformed_response")
    }

    fun removePasskey(id: String) {
        // The id is URL-encoded so it stays a single path segment.
        request("DELETE", "/v1/passkeys/" + URLEncoder.encode(id, "UTF-8"))
    }

    /** The account's sign-in lock, or null when the relay answers 404. */
    fun signInLock(): Boolean? = try {
        // A missing "on" reads as false.
        request("GET", "/v1/accounts/me/sign-in-lock").optBoolean("on")
    } catch (error: RelayException) {
        if (error.status == 404) null else throw error
    }

    /** Sets the sign-in lock; returns the state as the account now has it. */
    fun setSignInLock(on: Boolean): Boolean =
        request("PUT", "/v1/accounts/me/sign-in-lock", JSONObject().put("on", on)).optBoolean("on", on)

    /** This account's backup info, or null when the relay answers 404. */
    fun accountBackupInfo(): SignInApi.BackupInfo? = try {
        SignInApi.parseBackupInfo(request("GET", "/v1/account-backup"))
    } catch (error: JSONException) {
        throw RelayException(502, "malformed_response")
    } catch (error: IllegalArgumentException) {
        throw RelayException(502, "malformed_response")
    } catch (error: MalformedWireException) {
        throw RelayException(502, "malformed_response")
    } catch (error: InvalidKeyException) {
        throw RelayException(502, "malformed_response")
    } catch (error: RelayException) {
        if (error.status == 404) null else throw error
    }

    /** Uploads (or replaces) the account backup blob; returns the new version. */
    fun putAccountBackup(blob: ByteArray): Int = try {
        // 64 * 1024 = 65,536 bytes is passed to raw as the size limit; the answer is decoded as
        // UTF-8 JSON and must carry an integer "version".
        JSONObject(String(raw("PUT", "/v1/account-backup", blob, 64 * 1024), Charsets.UTF_8)).getInt("version")
    } catch (error: JSONException) {
        throw RelayException(502, "malformed_response")
    } catch (error: IllegalArgumentException) {
        throw RelayException(502, "malformed_response")
    } catch (error: MalformedWireException) {
        throw RelayException(502, "malformed_response")
    } catch (error: InvalidKeyException) {
        throw RelayException(502, "malformed_response")
    }

    /** The account backup blob, or null when there is none. */
    fun accountBackupBlob(maxBytes: Int = 16 * 1024 * 1024): ByteArray? = try {
        raw("GET", "/v1/account-backup/blob", null, maxBytes)
    } catch (error: RelayException) {
        if (error.status == 404) null else throw error
    }

    fun deleteAccountBackup() {
        request("DELETE", "/v1/account-backup")
    }

    /** Stores a backup wrap of the given kind ("recovery" or "passkey"). */
    fun putBackupWrap(kind: String, wrap: AccountBackup.Wrap) {
        // Any other kind throws IllegalArgumentException before a request is made.
        require(kind == "recovery" || kind == "passkey")

        val body = wrap.toJson()
        // Only passkey wraps carry an id in the body.
        if (kind == "passkey") body.put("id", wrap.id)
        request("PUT", "/v1/account-backup/wraps/$kind", body)
    }

    /** Deletes the backup wrap of the given kind and id; a 404 is accepted. */
    fun deleteBackupWrap(kind: String, id: String = "current") {
        // The id is restricted to 1–512 letters, digits, "_" or "-", so it goes into the path
        // without encoding; the default "current" passes.
        require(id.matches(Regex("^[A-Za-z0-9_-]{1,512}$")))
        // A 404 counts as success, so deleting a wrap that is already gone does not throw.
        request("DELETE", "/v1/account-backup/wraps/$kind/$id", allow = setOf(404))
    }

    /** Unlocks the stored backup wrap with the previous recovery key or the login key; null when refused. */
    fun unlockBackupWrap(recoveryKey: ByteArray? = null, loginKey: ByteArray? = null): AccountBackup.Wrap? {
        val kind = "password"
        // When both keys are given, the recovery key wins and the login key is not sent.
        val body = when {
            recoveryKey != null -> JSONObject().put("kind", "recovery-previous").put("recoveryKey", b64(recoveryKey))
            loginKey != null -> JSONObject().put("kind", kind).put("loginKey", b64(loginKey))
            else -> throw IllegalArgumentException("nothing to unlock with")
        }
        val response = request("POST", "/v1/account-backup/unlock", body, allow = setOf(403))
        // A 403 means the relay refused the key; that returns null rather than throwing.
        if (response.optInt("__status") == 403) return null
        return AccountBackup.Wrap.fromJson(
            response.optJSONObject("backupWrap"),
            if (recoveryKey != null) "recovery-previous" else kind,
        )
    }

    /** Fetches the password parameters for a username. */
    fun passwordParams(username: String): SignInApi.PasswordParams = try {
        SignInApi.parsePasswordParams(
            request("POST", "/v1/auth/password/params", JSONObject().put("username", username), authenticated = false),
        )
    } catch (error: JSONException) {
        throw RelayException(502, "malformed_response")
    } catch (error: IllegalArgumentException) {
        throw RelayException(502, "malformed_response")
    } catch (error: MalformedWireException) {
        throw RelayException(502, "malformed_response")
    } catch (error: InvalidKeyException) {
        throw RelayException(502, "malformed_response")
    }

    /** Signs in with the username and the login key; `ticket` is sent when given. */
    fun authPassword(username: String, loginKey: ByteArray, ticket: String? = null): SignInApi.SignInTicket = try {
        // putOpt leaves "ticket" out of the body when it is null.
        SignInApi.parseTicket(request(
            "POST", "/v1/auth/password",
            JSONObject().put("username", username).put("loginKey", b64(loginKey)).putOpt("ticket", ticket),
            authenticated = false,
        ))
    } catch (error: JSONException) {
        throw RelayException(502, "malformed_response")
    } catch (error: IllegalArgumentException) {
        throw RelayException(502, "malformed_response")
    } catch (error: MalformedWireException) {
        throw RelayException(502, "malformed_response")
    } catch (error: InvalidKeyException) {
        throw RelayException(502, "malformed_response")
    }

    /** Sets the account's password salt, iterations and login key, with an optional account-backup wrap. */
    fun setPassword(salt: ByteArray, iterations: Int, loginKey: ByteArray, wrap: AccountBackup.Wrap?) {
        request(
            "PUT", "/v1/accounts/me/password",
            JSONObject().put("salt", b64(salt)).put("iterations", iterations).put("loginKey", b64(loginKey))
                .putOpt("wrap", wrap?.toJson()),
        )
    }

    fun removePassword() {
        request("DELETE", "/v1/accounts/me/password")
    }

    /** Whether the account has a password — null when the relay answers 404. */
    fun passwordSet(): Boolean? = try {
        request("GET", "/v1/accounts/me/password").optBoolean("set")
    } catch (error: RelayException) {
        if (error.status == 404) null else throw error
    }

    /** Starts TOTP setup. */
    fun totpSetup(): SignInApi.TotpSetup = try {
        SignInApi.parseTotpSetup(request("POST", "/v1/accounts/me/totp/setup", JSONObject()))
    } catch (error: JSONException) {
        throw RelayException(502, "malformed_response")
    } catch (error: IllegalArgumentException) {
        throw RelayException(502, "malformed_response")
    } catch (error: MalformedWireException) {
        throw RelayException(502, "malformed_response")
    } catch (error: InvalidKeyException) {
        throw RelayException(502, "malformed_response")
    }

    /** Confirms the enrollment with a code; false when the code is wrong. */
    fun totpConfirm(code: String): Boolean =
        request("POST", "/v1/accounts/me/totp/confirm", JSONObject().put("code", code), allow = setOf(403))
            .optInt("__status") != 403

    fun totpRemove() {
        request("DELETE", "/v1/accounts/me/totp")
    }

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

    class CellInfo(val id: String, val peers: List<String>, val offlinePeers: List<String>? = null, val name: String? = null, val publicKey: String? = null)

    sealed interface DeviceSend {
        data object Sent : DeviceSend
        class Stale(val stale: List<Int>) : DeviceSend
        class Mismatched(val missing: List<Int>, val extra: List<Int>) : DeviceSend
    }

    class ActivityRoute(val to: String, val messages: Int)
    class CellActivity(
        val id: String,
        val local: Int,
        val routes: List<ActivityRoute>,
        val tunnelMegabytes: Int? = null,
    )
    class CommunityListing(
        val id: String,
        val handle: String,
        val owner: String,
        val name: String,
        val description: String,
        val rules: CommunityRules = CommunityRules(),
        val moderators: List<String> = emptyList(),
        val profile: CommunityPublicProfile = CommunityPublicProfile.EMPTY,
        val official: Boolean = false,
        val ageGate: String? = null,
        val createdAt: Long? = null,
        val category: String? = null,
    )
    class NetworkActivity(
        val bucketMinutes: Int,
        val delayMinutes: Int,
        val from: Long,
        val to: Long,
        val cells: List<CellActivity>,
    ) {
        fun of(cellId: String): CellActivity? = cells.firstOrNull { it.id == cellId }

        /**
         * Returns 0 when either the cell or the route is absent.
         */
        fun route(from: String, to: String): Int =
            of(from)?.routes?.firstOrNull { it.to == to }?.messages ?: 0

        /**
         * Adds both directions, so route(a,b)=3 and route(b,a)=2 give 5.
         */
        fun between(a: String, b: String): Int = route(a, b) + route(b, a)

        // Sum of the cells' reported tunnel megabytes, capped at Int.MAX_VALUE;
        // null when no cell reports one.
        val tunnelMegabytesTotal: Int?
            get() = cells.mapNotNull { it.tunnelMegabytes }.takeIf { it.isNotEmpty() }
                ?.sumOf { it.toLong() }?.coerceAtMost(Int.MAX_VALUE.toLong())?.toInt()
    }

    // Bounded parsers for the network activity, cell totals and region JSON.
    private object NetworkJson {
        val CELL_ID = Regex("^[A-Za-z0-9._-]{1,64}$")

        /** Number of AI hosts reported in "aiHosts"; 0 when absent or outside 1..16. */
        fun aiHostsOf(json: JSONObject): Int =
            (json.opt("aiHosts") as? Int)?.takeIf { it in 1..16 } ?: 0

        fun regionOf(json: JSONObject?): Region? {
            if (json == null) return null
            val code = json.optString("code", "").trim().take(40)
            val label = json.optString("label", "").trim().take(60)
            val lat = json.optDouble("lat", Double.NaN)
            val lon = json.optDouble("lon", Double.NaN)
            // Code and label are trimmed and truncated before the emptiness check.
            if (code.isEmpty() || label.isEmpty() || lat.isNaN() || lon.isNaN() ||
                lat !in -90.0..90.0 || lon !in -180.0..180.0
            ) return null
            return Region(code = code, label = label, lat = lat, lon = lon)
        }

        // Whole nonnegative megabytes, capped at 10,000,000; anything else is null.
        fun tunnelMegabytesOf(c: JSONObject): Int? =
            (c.opt("tunnelMegabytes") as? Number)?.toDouble()
                ?.takeIf { it.isFinite() && it >= 0.0 && (it % 1.0) == 0.0 }
                ?.coerceAtMost(10_000_000.0)?.toInt()

        /**
         * Accepts only whole nonnegative numbers: 3.5 gives null, and 1e19 is capped to 1e18,
         * which still fits a Long.
         */
        private fun countOf(c: JSONObject, key: String): Long? =
            (c.opt(key) as? Number)?.toDouble()
                ?.takeIf { it.isFinite() && it >= 0.0 && (it % 1.0) == 0.0 }
                ?.coerceAtMost(1_000_000_000_000_000.0)?.toLong()

        // Rows with a bad or repeated id, or without any count, are skipped.
        fun totalsOf(json: JSONObject?): List<CellTotals>? {
            val cells = json?.optJSONArray("cells") ?: return null
            val seen = mutableSetOf<String>()
            // At most 200 rows are read. An id enters seen only once its row is accepted, so a
            // later row can reuse the id of a rejected one.
            return (0 until cells.length().coerceAtMost(200)).mapNotNull { index ->
                val c = cells.optJSONObject(index) ?: return@mapNotNull null
                val id = c.optString("id", "")
                if (!CELL_ID.matches(id) || id in seen) return@mapNotNull null
                val messages = countOf(c, "messages")
                val calls = countOf(c, "calls")
                val videoCalls = countOf(c, "videoCalls")
                if (messages == null && calls == null && videoCalls == null) null
                else {
                    seen.add(id)
                    // A row needs at least one count; the counts it lacks become 0.
                    CellTotals(id, messages ?: 0L, calls ?: 0L, videoCalls ?: 0L)
                }
            }
        }

        // Malformed cells and routes are dropped; counts and minutes are clamped.
        fun activityOf(json: JSONObject?): NetworkActivity? {
            if (json == null) return null
            val from = json.optLong("from", -1)
            val to = json.optLong("to", -1)
            // A missing "from" defaults to -1 and is rejected. The window must also be nonempty,
            // so from=10 with to=10 gives null.
            if (from < 0 || to <= from) return null
            val cells = json.optJSONArray("cells") ?: return null
            val parsed = (0 until cells.length().coerceAtMost(200)).mapNotNull { row ->
                val c = cells.optJSONObject(row) ?: return@mapNotNull null
                val id = c.optString("id", "")
                if (!CELL_ID.matches(id)) return@mapNotNull null
                val routes = c.optJSONArray("routes")
                val local = c.optInt("local", 0).coerceIn(0, 1_000_000)
                // When routes is null the range is empty, so routes!! is only reached for a
                // non-null array. At most 64 routes are read per cell.
                val routeRows = (0 until (routes?.length() ?: 0).coerceAtMost(64))
                    .mapNotNull { edge ->
                        val item = routes!!.optJSONObject(edge) ?: return@mapNotNull null
                        val target = item.optString("to", "")
                        val messages = item.optInt("messages", 0)
                        // Routes with a zero, negative or non-numeric count are dropped.
                        if (!CELL_ID.matches(target) || messages <= 0) null
                        else ActivityRoute(target, messages.coerceAtMost(1_000_000))
                    }
                // Duplicate cell ids are kept here; of() returns the first one.
                CellActivity(id, local, routeRows, tunnelMegabytesOf(c))
            }
            return NetworkActivity(
                bucketMinutes = json.optInt("bucketMinutes", 15).coerceIn(1, 1_440),
                delayMinutes = json.optInt("delayMinutes", 15).coerceIn(0, 1_440),
                from = from,
                to = to,
                cells = parsed,
            )
        }
    }

    // ---------- Community Network ----------

    class PeerCell(
        val id: String,
        val online: Boolean,
        val latencyMs: Int?,
        val region: Region? = null,
        /** Label the operator chose for this Cell. */
        val name: String? = null,
        /** Reached through another Cell rather than directly. */
        val relayed: Boolean = false,
        val certified: Boolean = false,
        /** Number of local-AI hosts on that Cell. */
        val aiHosts: Int = 0,
    ) {
        /** The code derived from [id]. */
        val code: String get() = CellCodes.code(id)
    }

    /**
     * Only availability, whether cells are on, the cell id and peers are required. Every other
     * field defaults to null, false or zero when it is not reported.
     */
    class NetworkStatus(
        val available: Boolean,
        val cellsOn: Boolean,
        val cellId: String?,
        val peers: List<PeerCell>,
        val cellRegion: Region? = null,
        val activity: NetworkActivity? = null,
        val cellName: String? = null,
        val mailboxBackup: CellFailover.MailboxBackup? = null,
        val cellCertified: Boolean = false,
        val cellAiHosts: Int = 0,
        val droplet: Droplet? = null,
        /** Per-cell totals — null when none were reported. */
        val totals: List<CellTotals>? = null,
    )

    /**
     * This is a plain class, so two copies with equal bytes are still not equal. Equality is by
     * reference.
     */
    class SealedCopy(val recipient: String, val accessKey: ByteArray, val sealed: ByteArray)

    sealed interface ProfileSave {
        /**
         * These are data classes, so two results holding the same profile or revision compare
         * equal.
         */
        data class Saved(val profile: CommunityPublicProfile) : ProfileSave
        data class Stale(val currentRevision: Int) : ProfileSave
    }

    sealed interface ScheduleAnswer {
        class Held(val id: String, val deliverAfter: Long) : ScheduleAnswer
        class Mismatched(val missing: List<Int>, val extra: List<Int>) : ScheduleAnswer
        class Stale(val stale: List<Int>) : ScheduleAnswer
        /**
         * This is a singleton, so it can be matched with either `==` or `is`.
         */
        data object Gone : ScheduleAnswer
    }

    /**
     * The defaults describe a single-recipient item, with fanout off and recipients set to 1.
     */
    class ScheduledItem(
        val id: String, val recipient: String?, val deliverAfter: Long,
        val failed: Boolean, val error: String?,
        val fanout: Boolean = false, val recipients: Int = 1,
    )

    private companion object {
        const val TIMEOUT_MS = 15_000
        // Timeout for a ring push.
        const val RING_TIMEOUT_MS = 5_000
        private const val HOP_POLL_SECONDS = 10
        // Attachment transfers get a longer timeout than control calls.
        const val ATTACHMENT_TIMEOUT_MS = 120_000
        const val MAX_LISTED_MODERATORS = 10
        const val MAX_RESPONSE = 4 * 1024 * 1024
        const val MAX_ATTACHMENT = 25 * 1024 * 1024
        const val MAX_BATCH = 5_000
        fun b64(bytes: ByteArray): String {
            return Base64.getEncoder().encodeToString(bytes)
        }
        fun isTailscale(host: String?): Boolean {
            val octets = host?.split('.')?.mapNotNull { it.toIntOrNull() } ?: return false
            return octets.size == 4 && octets[0] == 100 && octets[1] in 64..127
        }
        /**
         * Only the listed endpoints are allowed, with a query of 1 to 1400 characters from a fixed
         * set.
         */
        val LOOKUP_PATH = Regex("^/v1/lookup/(weather|wiki|fx|price|define|news|sun|search)\\?[A-Za-z0-9=&._~%+-]{1,1400}$")
        val INTEREST_ID = Regex("^[a-z0-9_-]{2,24}$")
        val COMMUNITY_ID = Regex("^[0-9a-f-]{36}$")
        val REQUEST_ID = Regex("^[A-Za-z0-9_-]{8,128}$")
        val B64URL = Regex("^[A-Za-z0-9_=-]{16,8192}$")
        val KNOWN_CERTIFICATIONS = setOf("cell_operator")
        val RING_ACCOUNT = Regex("^[a-f0-9]{32}$")
        val RING_CALL_ID = Regex("^call-[A-Za-z0-9_-]{22}$")
        val MESSAGE_ID = Regex("^[A-Za-z0-9_-]{8,64}$")
        val CELL_ID_PATTERN = Regex("^[A-Za-z0-9_-]{1,64}$")
        val SCHEDULE_ID = Regex("^[A-Za-z0-9_-]{22}$")

        // Unpadded URL-safe base64.
        @JvmName("b64Url")
        fun ByteArray.b64(): String = Base64.getUrlEncoder().withoutPadding().encodeToString(this)

        /**
         * The URL decoder accepts input with or without '=' padding, so b64() output round-trips.
         * Bad characters throw IllegalArgumentException.
         */
        fun String.unb64(): ByteArray = Base64.getUrlDecoder().decode(this)
    }
}
