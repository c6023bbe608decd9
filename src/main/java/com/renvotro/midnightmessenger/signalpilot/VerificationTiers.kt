/*
 * Parses and checks server-sent verification-tier data. There are two shapes: a signed tier
 * statement, and a "mine" payload that reports progress on each step. Tiers run from 0 to MAX, and
 * tier n corresponds to IDS[n-1]; tierOf, idOf and parseMine all rely on that mapping.
 * parseStatement only checks shape and ranges. trusted then checks account, time window and
 * Ed25519 signature, using a key looked up by the statement's cell and the verifier from
 * CellFailover.
 */
package com.renvotro.midnightmessenger.signalpilot

import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

object VerificationTiers {

    /**
     * Order matters: an entry's position plus one is its tier number.
     */
    val IDS = listOf(
        "account", "email", "signin", "active30", "connections",
        "passport", "active90", "vouches", "contributor", "year",
    )

    const val MAX = 10
    /**
     * Allows issuedAt to be up to five minutes ahead of the local clock.
     */
    const val CLOCK_SKEW_MS = 5 * 60 * 1000L
    /**
     * Caps how long a statement may stay valid, measured from issuedAt to expiresAt.
     */
    const val MAX_VALIDITY_MS = 7 * 24 * 60 * 60 * 1000L

    private val ACCOUNT = Regex("^[0-9a-f]{32}$")
    private val CELL = Regex("^[A-Za-z0-9_-]{1,64}$")
    private val SIG = Regex("^[A-Za-z0-9_-]{16,128}$")
    private val DAY = Regex("^\\d{4}-\\d{2}-\\d{2}$")
    private val PACK_ID = Regex("^[a-z0-9-]{1,40}$")
    private val PERCENTILES = setOf(1, 5, 10, 25, 50)

    /**
     * Accepts only numbers that convert to Int without loss. For example, 3.0 gives 3, while 3.5
     * or a Long beyond Int range gives null.
     */
    private fun int(value: Any?): Int? {
        val n = value as? Number ?: return null
        val i = n.toInt()
        return if (i.toDouble() == n.toDouble()) i else null
    }

    private fun long(value: Any?): Long? {
        val n = value as? Number ?: return null
        val l = n.toLong()
        return if (l.toDouble() == n.toDouble()) l else null
    }

    data class Statement(
        val accountId: String,
        val tier: Int,
        val issuedAt: Long,
        val expiresAt: Long,
        val cell: String?,
        val sig: String?,
    ) {
        /**
         * Fields are joined by newlines after a fixed label, so these bytes must match what the
         * signer signed. trusted never reaches here with a null cell.
         */
        fun signedText(): ByteArray =
            "midnight-select-tier\n$accountId\n$tier\n$issuedAt\n$expiresAt\n$cell"
                .toByteArray(Charsets.UTF_8)
    }

    fun parseStatement(json: JSONObject?): Statement? {
        json ?: return null
        val accountId = json.opt("accountId") as? String ?: return null
        val tier = int(json.opt("tier")) ?: return null
        val issuedAt = long(json.opt("issuedAt")) ?: return null
        val expiresAt = long(json.opt("expiresAt")) ?: return null
        // A malformed cell or sig becomes null instead of rejecting the statement, and trusted
        // then refuses it.
        val cell = (json.opt("cell") as? String)?.takeIf { it.matches(CELL) }
        val sig = (json.opt("sig") as? String)?.takeIf { it.matches(SIG) }
        // Tier 0 parses here, but trusted rejects it.
        if (!accountId.matches(ACCOUNT) || tier !in 0..MAX) return null
        return Statement(accountId, tier, issuedAt, expiresAt, cell, sig)
    }

    fun trusted(
        statement: Statement?,
        expectedAccountId: String,
        keyFor: (String) -> String?,
        check: CellFailover.SignatureCheck,
        now: Long,
    ): Int? {
        statement ?: return null
        if (statement.accountId != expectedAccountId) return null
        // Example: issuedAt at now plus 4 minutes passes the skew check, but a span of 8 days from
        // issuedAt to expiresAt fails the validity cap.
        if (!(
                statement.tier in 1..MAX &&
                    statement.issuedAt <= now + CLOCK_SKEW_MS &&
                    statement.expiresAt > now &&
                    statement.expiresAt > statement.issuedAt &&
                    statement.expiresAt - statement.issuedAt <= MAX_VALIDITY_MS
                )
        ) {
            return null
        }
        val cell = statement.cell ?: return null
        val sig = statement.sig ?: return null
        // If keyFor throws, that is treated like a missing key; any key that rawEd25519 cannot
        // turn into a key rejects the statement.
        val spki = runCatching { keyFor(cell) }.getOrNull()
        val key = CellFailover.rawEd25519(spki) ?: return null
        val signature = runCatching { Base64.getUrlDecoder().decode(sig) }.getOrNull() ?: return null
        // Ed25519 signatures are exactly 64 bytes long.
        if (signature.size != 64) return null
        // If the verifier throws, the signature counts as invalid.
        val valid = runCatching { check.verify(statement.signedText(), signature, key) }.getOrDefault(false)
        return if (valid) statement.tier else null
    }

    /**
     * Counts only the unbroken run from the start of IDS. For example, the set {account, email,
     * active30} gives 2, because signin is missing.
     */
    fun tierOf(done: Set<String>): Int = IDS.takeWhile { it in done }.size

    /**
     * nextOf(0) gives 1, while nextOf(MAX) and negative tiers give null.
     */
    fun nextOf(tier: Int): Int? = if (tier in 0 until MAX) tier + 1 else null

    /**
     * idOf(1) gives "account"; tier 0 and out-of-range tiers give null.
     */
    fun idOf(tier: Int): String? = IDS.getOrNull(tier - 1)

    /**
     * When lastShown is null, as on the first display, this never celebrates.
     */
    fun shouldCelebrate(tier: Int, lastShown: Int?): Boolean =
        lastShown != null && tier > lastShown && tier in 1..MAX

    data class Step(
        val tier: Int,
        val id: String,
        val done: Boolean,
        val have: Int? = null,
        val need: Int? = null,
        val days: Int? = null,
        val needDays: Int? = null,
        val activeDays: Int? = null,
        val needActiveDays: Int? = null,
        val passkey: Boolean? = null,
        val passwordTwoStep: Boolean? = null,
        val operator: Boolean? = null,
        val invites: Int? = null,
        val needInvites: Int? = null,
    ) {
        /**
         * A finished step reports 1. Otherwise the ratio is capped at 0.99, so an unfinished step
         * never looks complete. Example: days 15/30 and activeDays 20/20 give min(0.5, 1) = 0.5.
         */
        val progress: Float?
            get() {
                if (done) return 1f
                fun part(have: Int?, need: Int?): Float? =
                    if (have != null && need != null && need > 0) {
                        (have.coerceAtLeast(0).toFloat() / need.toFloat()).coerceIn(0f, 1f)
                    } else {
                        null
                    }
                // Which pair is used depends on which requirement field is present, checked in
                // this order: need, then needDays, then needInvites.
                val ratio = when {
                    need != null -> part(have, need)
                    needDays != null -> listOfNotNull(
                        part(days, needDays),
                        part(activeDays, needActiveDays),
                    ).minOrNull()
                    // An operator counts as having met the invite requirement.
                    needInvites != null -> if (operator == true) 1f else part(invites, needInvites)
                    else -> null
                }
                return ratio?.coerceAtMost(0.99f)
            }
    }

    data class Mine(
        val tier: Int,
        val steps: List<Step>,
        val next: Int?,
        val phone: Boolean,
        val signed: Statement?,
        val percentile: Int?,
        val snapshotDay: String?,
        val leaderboard: Boolean,
        val unlockedPacks: List<String>,
    ) {
        fun step(id: String): Step? = steps.firstOrNull { it.id == id }

        fun done(id: String): Boolean = step(id)?.done == true

        /**
         * Returns null when the user is at MAX or no step exists for the next tier.
         */
        val nextStep: Step? get() = next?.let { n -> steps.firstOrNull { it.tier == n } }
    }

    /**
     * Negative counts are dropped as absent.
     */
    private fun parseMineInt(obj: JSONObject, key: String): Int? =
        int(obj.opt(key))?.takeIf { it >= 0 }

    private fun parseMineBool(obj: JSONObject, key: String): Boolean? = obj.opt(key) as? Boolean

    fun parseMine(json: JSONObject): Mine {
        val tier = int(json.opt("tier"))
        require(tier != null && tier in 0..MAX) { "tier" }
        val raw = json.optJSONArray("steps") ?: JSONArray()
        // Reads at most 16 entries and drops any whose id does not match the id for its tier. If
        // two entries share a tier, associateBy keeps the later one.
        val known = (0 until minOf(raw.length(), 16)).mapNotNull { idx ->
            val step = raw.optJSONObject(idx) ?: return@mapNotNull null
            val t = int(step.opt("tier")) ?: return@mapNotNull null
            val id = idOf(t) ?: return@mapNotNull null
            if (id != step.optString("id")) return@mapNotNull null
            Step(
                tier = t,
                id = id,
                done = step.optBoolean("done", false),
                have = parseMineInt(step, "have"),
                need = parseMineInt(step, "need"),
                days = parseMineInt(step, "days"),
                needDays = parseMineInt(step, "needDays"),
                activeDays = parseMineInt(step, "activeDays"),
                needActiveDays = parseMineInt(step, "needActiveDays"),
                passkey = parseMineBool(step, "passkey"),
                passwordTwoStep = parseMineBool(step, "passwordTwoStep"),
                operator = parseMineBool(step, "operator"),
                invites = parseMineInt(step, "invites"),
                needInvites = parseMineInt(step, "needInvites"),
            )
        }.associateBy { it.tier }
        // Always yields exactly MAX steps. Missing tiers are filled with defaults marked done up
        // to the reported tier; for example, tier 3 marks steps 1 to 3 as done.
        val steps = (1..MAX).map { n -> known[n] ?: Step(n, IDS[n - 1], done = n <= tier) }
        val next = nextOf(tier)
        val phone = json.optBoolean("phone", false)
        val signed = parseStatement(json.optJSONObject("signed"))
        val percentile = int(json.opt("percentile"))?.takeIf { it in PERCENTILES }
        // A missing or malformed day yields null.
        val snapshotDay = (json.optString("snapshotDay").takeIf { it.matches(DAY) })
        val leaderboard = json.optBoolean("leaderboard", false)
        val unlockedRaw = json.optJSONArray("unlockedPacks")
        // Reads at most 16 entries, skips ids that fail PACK_ID, and removes duplicates while
        // keeping first-seen order.
        val unlockedPacks = if (unlockedRaw != null) {
            (0 until minOf(unlockedRaw.length(), 16))
                .mapNotNull { idx ->
                    val id = unlockedRaw.optString(idx).takeIf { it.matches(PACK_ID) }
                    id
                }
                .distinct()
        } else {
            emptyList()
        }
        return Mine(tier, steps, next, phone, signed, percentile, snapshotDay, leaderboard, unlockedPacks)
    }
}
