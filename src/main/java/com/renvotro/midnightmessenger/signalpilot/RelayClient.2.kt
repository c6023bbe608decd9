package com.renvotro.midnightmessenger.signalpilot

import java.net.URI
import org.json.JSONException
import org.json.JSONObject
import org.signal.libsignal.protocol.InvalidKeyException

class RelayClient(
    baseUrl: String,
    private var authToken: String? = null,
    private val route: RelayRoute? = null,
    private val timeoutMs: Int = TIMEOUT_MS,
) {
    private val base = URI(RelayHosts.canonical(baseUrl.trimEnd(*charArrayOf()))).also { uri ->
        val host = uri.host
        val local = host == "" || host == "localhost" || host == "::1"
        require(
            uri.scheme == "https" ||
                (uri.scheme == "http" && (local || isTailscale(host)))
        ) { "relay must use HTTPS" }
    }

    class ScheduleFeatures(val fanout: Boolean, val attachments: Boolean) {
        companion object {
            val NONE = ScheduleFeatures(false, false)
        }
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

    /** The hop transport, once enabled. */
    @Volatile var loftHop: LoftHopTransport? = null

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

    @Volatile private var scheduleFeatures: ScheduleFeatures = ScheduleFeatures.NONE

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

    /**
     * Create an account redeeming [inviteCode], uploading the public-key bundle so others can start sessions.
     *
     * @param claimCode when non-null, the username is left out of the request.
     */
    fun register(inviteCode: String, store: ProtectedSignalStore, username: String? = null, claimCode: String? = null) {
        val body = registrationBody(store).put("inviteCode", inviteCode)
        if (claimCode == null) body.putOpt("username", username)
        val response = request("POST", "/v1/accounts", body, auth = false)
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
            auth = false,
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
        private val INTEREST_ID = Regex("")
        private val COMMUNITY_ID = Regex("")
        private val REQUEST_ID = Regex("")
        private val B64URL = Regex("")
        private val KNOWN_CERTIFICATIONS = setOf("cell_operator")
        private val LOOKUP_PATH = Regex("^/v1/lookup/(weather|wiki|fx|price|define|news|sun|search)\\?[A-Za-z0-9=&._~%+-]{1,1400}$")
        private val RING_ACCOUNT = Regex("")
        private val RING_CALL_ID = Regex("")
        private val MESSAGE_ID = Regex("")
        private val CELL_ID_PATTERN = Regex("")

        private val SCHEDULE_ID = Regex("")
    }
}
