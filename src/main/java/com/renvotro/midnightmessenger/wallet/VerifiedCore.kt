package com.renvotro.midnightmessenger.wallet

import android.content.Context
import org.json.JSONException
import org.json.JSONObject

/**
 * Shared, network-agnostic parts of the verified experience: the
 * active-network deployment record and its fail-closed safety checks, the
 * chat-row route planner, public-credential-summary validation, issue-request
 * serialization, and the local oracle-command builder.
 *
 * The deployment record is a public-artifact claim; [deployment] enforces the
 * network binding and the hardcoded adult-gate identity. Public-credential
 * validation here is structural, not cryptographic.
 */
object VerifiedCore {
    /** The public-credential-summary schema domain. */
    const val SCHEMA_ID_HEX = "76657269666965642d636f72653a763200000000000000000000000000000000"

    /** The only adult gate this app proves, compiled-in. */
    const val ADULT_GATE_HEX = "6d733a676174653a6164756c742d31383a763100000000000000000000000000"

    /** Nationality candidate count (A-Z × A-Z × A-Z). */
    const val NATIONALITY_MAX = 17_576

    /**
     * Public-claim age bracket codes; "0" = not included, surfaced by [summary].
     */
    val AGE_BRACKET_CODES: Map<String, Int> = linkedMapOf(
        "18-24" to 1,
        "25-34" to 2,
        "35-44" to 3,
        "45-54" to 4,
        "55-64" to 5,
        "65+" to 6,
    )

    /**
     * Lowercase hex only.
     */
    private val HEX64 = Regex("^[0-9a-f]{64}$")
    private val ALPHA3 = Regex("^[A-Z]{3}$")

    /**
     * Nationality value mapping: A-Z → 0-25 per character,
     * `code = (c0*26 + c1)*26 + c2 + 1` ∈ `[1, 17576]`.
     * Null for non-ISO/lowercase input.
     */
    fun nationalityCode(alpha3: String): Int? {
        if (!ALPHA3.matches(alpha3)) return null
        var code = 0
        // Example: "ABC" gives (0*26 + 1)*26 + 2 = 28, then 29 after the +1; "ZZZ" gives 17,576.
        for (c in alpha3) code = code * 26 + (c - 'A')
        return code + 1
    }

    /** Inverse of [nationalityCode] for codes in `1..NATIONALITY_MAX`. */
    fun nationalityFromCode(code: Int): String? {
        if (code !in 1..NATIONALITY_MAX) return null
        // Example: 29 gives v = 28, which maps to 'A', 'B', 'C'.
        val v = code - 1
        return "" +
            ('A' + (v / 676)) +
            ('A' + ((v / 26) % 26)) +
            ('A' + (v % 26))
    }

    data class Record(
        val network: String,
        val contractAddress: String,
        val registryId: String,
        val issuerDid: String,
    )

    /**
     * Parse + fail-closed-check the embedded record. Returns null (hide the
     * feature) on any mismatch: wrong network, malformed identifiers, an
     * un-deployed record, or an adult-gate value different from the
     * compiled-in constant.
     */
    fun parse(
        json: String,
        network: String,
    ): Record? = runCatching {
        val obj = JSONObject(json)
        /**
         * optInt yields 0 for a missing version and optBoolean defaults to false, so a record
         * lacking either field is treated as not deployed.
         */
        if (obj.optInt("version") != 1 || !obj.optBoolean("deployed", false)) return null
        if (obj.optString("network") != network) return null
        /**
         * Only the two test networks are accepted, even when the record's network matches the
         * requested one.
         */
        if (network !in setOf("preview", "preprod")) return null
        val contractAddress = obj.optString("contractAddress")
        val registryId = obj.optString("registryId")
        val issuerDid = obj.optString("issuerDid")
        if (!HEX64.matches(contractAddress)) return null
        if (!HEX64.matches(registryId)) return null
        /**
         * The issuer DID must name the same network as the record.
         */
        if (!Regex("^did:midnight:$network:[0-9a-f]{64}$").matches(issuerDid)) return null
        /**
         * opt is used instead of optString so that a non-string descriptor is rejected rather than
         * coerced to text.
         */
        if (obj.opt("issuerDescriptor") !is String) return null
        if (obj.optJSONObject("issuerDidDocument") == null) return null
        if (obj.optString("adultGate") != ADULT_GATE_HEX) return null
        Record(network, contractAddress, registryId, issuerDid)
    }.getOrNull()

    /**
     * Concurrent first calls may each read the asset; the last write wins.
     */
    @Volatile
    private var cached: Pair<String, Record?>? = null

    /** Read `verified-core.json` from assets (cached per network). */
    fun deployment(
        context: Context,
        network: String = MidnightNetworkConfig.ACTIVE.id,
    ): Record? {
        // A single slot keyed by network, so asking for another network re-reads the asset and
        // replaces the entry. A null result is cached too, so a missing or rejected asset is not
        // retried for that network.
        cached?.let { if (it.first == network) return it.second }
        val json = runCatching {
            context.assets.open(ASSET).use { it.readBytes().decodeToString() }
        }.getOrNull()
        val record = json?.let { parse(it, network) }
        cached = network to record
        return record
    }

    enum class Route(val id: String) {
        PROOF("proof"),
        ZKPASSPORT("zkpassport"),
        GET_CREDENTIAL("get-credential"),
        GET_VERIFIED("get-verified"),
    }

    /**
     * The chat-row Verify route decision: deployment existence is tracked
     * separately from enrollment state.
     */
    fun route(
        deployed: Boolean,
        credential: Boolean,
        zkPassportAdult: Boolean,
    ): Route = when {
        // A credential only leads to PROOF when a deployment exists; otherwise the ZKPassport flag
        // decides.
        deployed && credential -> Route.PROOF
        zkPassportAdult -> if (deployed) Route.GET_CREDENTIAL else Route.ZKPASSPORT
        else -> Route.GET_VERIFIED
    }

    /** Local proof-day: the current day start in Unix seconds (a multiple of 86400). */
    fun proofDay(nowMs: Long): Long {
        // Negative times are rejected because division would round toward zero, not down.
        require(nowMs >= 0) { "bad time" }
        // Integer division counts whole days from the Unix epoch, so the boundary falls at 00:00
        // UTC. Example: 90,000,000 ms is 90,000 s, which is day 1, giving 86,400.
        val days = (nowMs / 1000) / 86_400
        return days * 86_400
    }

    /** The oracle `proveOver18` command. */
    @Throws(JSONException::class)
    fun proofCommand(
        record: Record,
        challengeHex: String,
        nowMs: Long,
    ): JSONObject {
        // The challenge must be 64 lowercase hex characters.
        require(HEX64.matches(challengeHex)) { "bad challenge" }
        return JSONObject()
            .put("op", "proveOver18")
            .put("registry", record.contractAddress)
            .put("gate", ADULT_GATE_HEX)
            .put("challenge", challengeHex)
            .put("day", proofDay(nowMs).toString())
    }

    data class Summary(
        val expiresAt: Long,
        val sexMarkerIncluded: Boolean,
        /** Public-claim bracket included (code ≠ 0). */
        val ageBracketIncluded: Boolean = false,
        /** Public nationality included (code ≠ 0). */
        val nationalityIncluded: Boolean = false,
    )

    private val TOP = setOf("credential", "descriptor", "issuerProof", "openings")
    private val OPENINGS = setOf(
        "ageBracket",
        "ageBracketSalt",
        "checkedAt",
        "checkedAtSalt",
        "livenessSalt",
        "nationality",
        "nationalitySalt",
        "over18Salt",
        "sexMarker",
        "sexMarkerSalt",
    )
    private val CREDENTIAL = setOf(
        "claimCommitments",
        "claimRoot",
        "claims",
        "expiresAt",
        "hasExpiration",
        "holderBinding",
        "issuedAt",
        "issuerVerificationMethodRef",
        "schema",
        "statusBinding",
        "version",
    )
    private val COMMITMENTS = setOf(
        "ageBracket",
        "checkedAt",
        "holderKey",
        "liveness",
        "nationality",
        "over18",
        "sexMarker",
    )

    /**
     * Shape check of a decrypted public credential summary: exact key sets at
     * each level, the schema domain, the current registry binding, the
     * `$n`/`$b` value envelopes and in-range opening codes. Null on any mismatch.
     */
    fun summary(
        text: String,
        registryId: String,
    ): Summary? = runCatching {
        /**
         * Oversized text is refused before any parsing.
         */
        if (text.length > 65_536) return null
        val top = JSONObject(text)
        val credential = top.optJSONObject("credential") ?: return null
        val openings = top.optJSONObject("openings") ?: return null
        /**
         * Key sets must match exactly; any extra or missing key rejects the summary.
         */
        if (keySet(top) != TOP) return null
        if (keySet(openings) != OPENINGS) return null
        if (keySet(credential) != CREDENTIAL) return null
        val commitments = credential.optJSONObject("claimCommitments") ?: return null
        if (keySet(commitments) != COMMITMENTS) return null
        /**
         * The claims object must be present and empty.
         */
        if (keySet(credential.optJSONObject("claims") ?: return null) != emptySet<String>()) return null
        /**
         * hasExpiration must be the JSON boolean true, not a string.
         */
        if (num(credential.opt("version")) != 1L || credential.opt("hasExpiration") != true) return null
        if (bytes(credential.optJSONObject("schema")?.opt("schemaId")) != SCHEMA_ID_HEX) return null
        val binding = credential.optJSONObject("statusBinding")?.optJSONObject("registryRef")
        if (bytes(binding?.opt("registryId")) != registryId) return null
        val expires = num(credential.opt("expiresAt")) ?: return null
        /**
         * Each opening code must stay in its range; 0 means the claim was not included.
         */
        val marker = num(openings.opt("sexMarker"))?.takeIf { it in 0..3L } ?: return null
        val ageCode = num(openings.opt("ageBracket"))?.takeIf { it in 0..6L } ?: return null
        val natCode = num(openings.opt("nationality"))
            ?.takeIf { it in 0..NATIONALITY_MAX.toLong() } ?: return null
        Summary(expires, marker != 0L, ageCode != 0L, natCode != 0L)
    }.getOrNull()

    /**
     * The issue request body: the holder DID and holder public key plus the
     * opt-in disclosure flags, which default to false.
     */
    @Throws(JSONException::class)
    fun issueRequestBody(
        holderDid: String,
        x: String,
        y: String,
        includeSexMarker: Boolean,
        includeAgeBracket: Boolean = false,
        includeNationality: Boolean = false,
    ): String {
        // Only preview or preprod holder DIDs are accepted.
        require(Regex("^did:midnight:(preview|preprod):[0-9a-f]{64}$").matches(holderDid)) {
            "test-network did:midnight required"
        }
        // x and y are unsigned decimal strings of 1 to 80 digits.
        require(Regex("^[0-9]{1,80}$").matches(x)) { "bad holder key" }
        require(Regex("^[0-9]{1,80}$").matches(y)) { "bad holder key" }
        return JSONObject()
            .put("holderDid", holderDid)
            .put("holderPublicKey", JSONObject().put("x", x).put("y", y))
            .put("includeSexMarker", includeSexMarker)
            .put("includeAgeBracket", includeAgeBracket)
            .put("includeNationality", includeNationality)
            .toString()
    }

    private fun keySet(obj: JSONObject): Set<String> = obj.keys().asSequence().toSet()

    private fun num(v: Any?): Long? {
        val obj = v as? JSONObject ?: return null
        // The envelope must hold exactly the one key; extra keys reject the value.
        if (keySet(obj) != setOf("\$n")) return null
        val s = obj.optString("\$n")
        // At most 18 digits keeps toLong below Long.MAX_VALUE, and no sign is allowed, so values
        // are never negative.
        if (!Regex("^[0-9]{1,18}$").matches(s)) return null
        return s.toLong()
    }

    private fun bytes(v: Any?): String? {
        val obj = v as? JSONObject ?: return null
        if (keySet(obj) != setOf("\$b")) return null
        val s = obj.optString("\$b")
        // Only 64 lowercase hex characters pass, so a registryId given in another form never
        // matches.
        return s.takeIf { HEX64.matches(it) }
    }

    private const val ASSET = "verified-core.json"
}
