package com.renvotro.midnightmessenger.signalpilot

import java.util.Base64

import org.json.JSONArray
import org.json.JSONObject

// Cell-signed verified facts: parsing a statement, and deciding offline
// whether it is a TRUSTED fact about a given accountId: bound to THAT account,
// inside its validity window, and signed (Ed25519) by the key [keyFor] resolves
// for the statement's cell.
object VerifiedFacts {

    /** One signed statement: a single trust value bound to an accountId. */
    data class Statement(
        val accountId: String,
        val field: String,
        val value: String,
        val issuedAt: Long,
        val expiresAt: Long,
        val cell: String?,
        val sig: String?,
    ) {
        /** Exactly the bytes the cell signed. */
        fun signedText(): ByteArray =
            ("midnight-select-verified-fact\n$accountId\n$field\n$value\n$issuedAt\n$expiresAt\n$cell")
                .toByteArray(Charsets.UTF_8)

        /**
         * putOpt leaves out a null cell or sig, so parseStatement reads them back as null.
         */
        fun toJson(): JSONObject =
            JSONObject()
                .put("accountId", accountId)
                .put("field", field)
                .put("value", value)
                .put("issuedAt", issuedAt)
                .put("expiresAt", expiresAt)
                .putOpt("cell", cell)
                .putOpt("sig", sig)
    }

    const val AGE_BRACKET = "ageBracket"
    const val NATIONALITY = "nationality"
    const val SEX_MARKER = "sexMarker"
    val FIELDS = listOf(AGE_BRACKET, NATIONALITY, SEX_MARKER)

    /** Per-document badge fields — trust values exactly like the facts above
     *  (same trusted gate, same cell-signed statements), but valued "yes" and
     *  rendered as a badge rather than a fact line. */
    const val BADGE_VALUE = "yes"
    /**
     * Built from the enum, so a new VerificationBadges entry also becomes an accepted field, and
     * validValue accepts only BADGE_VALUE for it.
     */
    val BADGE_FIELDS = listOf(
        VerificationBadges.AGE_18.field,
        VerificationBadges.ID.field,
        VerificationBadges.PHOTO.field,
    )

    /** Every accepted field — facts first, then badges, in stable
     *  presentation order. */
    val ALL_FIELDS = FIELDS + BADGE_FIELDS

    val AGE_BRACKETS = listOf("18-24", "25-34", "35-44", "45-54", "55-64", "65+")
    val SEX_MARKERS = listOf("male", "female", "unspecified")

    /** Cap on the statements read per card. */
    const val MAX_CARD = 6

    /** Hard cap on how long the client trusts any single statement, regardless
     *  of what expiresAt claims: a statement whose validity window is longer
     *  than a week is rejected, not clamped. */
    const val MAX_VALIDITY_MS = 7L * 24 * 60 * 60 * 1000

    /** Client-clock skew allowance for the not-yet-issued check. */
    const val CLOCK_SKEW_MS = 5L * 60 * 1000

    private const val DAY_MS = 24L * 60 * 60 * 1000

    /** Longest accepted field / value string. */
    private const val MAX_TEXT = 64

    private val ACCOUNT = Regex("^[0-9a-f]{32}$")       // 32 lowercase hex chars
    private val CELL = Regex("^[A-Za-z0-9_-]{1,64}$")
    /**
     * 64 signature bytes encode to 86 unpadded base64url chars; '=' is not in this set, so a
     * padded signature fails the match and the statement ends up untrusted.
     */
    private val SIG = Regex("^[A-Za-z0-9_-]{16,128}$")  // Ed25519 sig, base64url
    private val ALPHA3 = Regex("^[A-Z]{3}$")            // alpha-3 country code

    /** A JSON number, but only when it is exactly representable as a Long —
     *  a fractional expiresAt / issuedAt would otherwise be truncated and then
     *  fail the signature over signedText's string form. */
    private fun exactLong(value: Any?): Long? {
        // For 1.5, l = 1 and 1.0 != 1.5, so the result is null; a String "123" is not a Number and
        // also gives null.
        val n = value as? Number ?: return null
        val l = n.toLong()
        return if (l.toDouble() == n.toDouble()) l else null
    }

    /** False when value is not whitelisted for this field. */
    fun validValue(field: String, value: String?): Boolean = when (field) {
        AGE_BRACKET -> value in AGE_BRACKETS
        // Any three uppercase letters pass; lowercase or two-letter codes fail.
        NATIONALITY -> value != null && ALPHA3.matches(value)
        SEX_MARKER -> value in SEX_MARKERS
        in BADGE_FIELDS -> value == BADGE_VALUE
        else -> false
    }

    fun parseStatement(json: JSONObject?): Statement? {
        json ?: return null
        // Typed extraction, not optString: optString of a JSON object returns
        // its JSON text instead of a fallback. Anything that isn't exactly the
        // expected scalar type → null → that one statement is skipped.
        val accountId = json.opt("accountId") as? String ?: return null
        // Oversized field/value strings are rejected outright.
        val field = (json.opt("field") as? String)?.takeIf { it.length <= MAX_TEXT } ?: return null
        val value = (json.opt("value") as? String)?.takeIf { it.length <= MAX_TEXT } ?: return null
        val issuedAt = exactLong(json.opt("issuedAt")) ?: return null
        val expiresAt = exactLong(json.opt("expiresAt")) ?: return null
        // A malformed cell or sig becomes null instead of dropping the statement; trusted() then
        // rejects it, while parseMine still keeps it.
        val cell = (json.opt("cell") as? String)?.takeIf { CELL.matches(it) }
        val sig = (json.opt("sig") as? String)?.takeIf { SIG.matches(it) }
        if (!ACCOUNT.matches(accountId)) return null
        return Statement(accountId, field, value, issuedAt, expiresAt, cell, sig)
    }

    /**
     * The statement's field → value when it is a trusted verified fact about
     * [expectedAccountId] right now: field/value in the closed schema, issued no
     * later than now (plus skew), unexpired, within [MAX_VALIDITY_MS], and
     * signed by the key [keyFor] resolves for the statement's cell. A thrown
     * lookup, an unparseable key, undecodable base64url or a throwing check all
     * read as "not trusted" (null).
     */
    fun trusted(
        statement: Statement?,
        expectedAccountId: String,
        keyFor: (String) -> String?,
        check: CellFailover.SignatureCheck,
        now: Long,
    ): Pair<String, String>? {
        statement ?: return null
        if (statement.accountId != expectedAccountId) return null
        if (statement.field !in ALL_FIELDS || !validValue(statement.field, statement.value)) return null
        // An issuedAt up to five minutes ahead of now still passes.
        if (statement.issuedAt > now + CLOCK_SKEW_MS) return null
        // An expiresAt equal to now already counts as expired.
        if (statement.expiresAt <= now) return null
        // Reject statements valid for absurdly long — discard, don't clamp.
        if (statement.expiresAt <= statement.issuedAt) return null
        // A window of exactly MAX_VALIDITY_MS (604,800,000 ms) passes; one millisecond more fails.
        if (statement.expiresAt - statement.issuedAt > MAX_VALIDITY_MS) return null
        val cell = statement.cell ?: return null
        val sigB64 = statement.sig ?: return null
        val key = CellFailover.rawEd25519(runCatching { keyFor(cell) }.getOrNull()) ?: return null
        val sig = runCatching { Base64.getUrlDecoder().decode(sigB64) }.getOrNull() ?: return null
        // This check runs before verify, so check never sees a signature of the wrong length.
        if (sig.size != 64) return null  // Ed25519 signatures are always 64 bytes
        // Fail closed: a check that throws reads as "not trusted", not a crash.
        return if (runCatching { check.verify(statement.signedText(), sig, key) }.getOrDefault(false)) {
            statement.field to statement.value
        } else null
    }

    /**
     * The verified-facts + badges card for one account: every trusted statement
     * among the first [MAX_CARD] of [list] (a JSONArray of statement objects or
     * a List of [Statement]s / JSONObjects), mapped to field → value. One
     * untrusted statement does not suppress the others; a field presented by
     * more than one trusted statement is dropped entirely.
     */
    fun fromCard(
        list: Any?,
        expectedAccountId: String,
        keyFor: (String) -> String?,
        check: CellFailover.SignatureCheck,
        now: Long,
    ): Map<String, String> {
        // The cap counts raw items, so malformed or untrusted entries among the first six use up
        // slots, and later valid ones are never examined.
        val items: List<Any?> = when (list) {
            is JSONArray -> (0 until minOf(list.length(), MAX_CARD)).map { list.opt(it) }
            is List<*> -> list.take(MAX_CARD)
            else -> return emptyMap()
        }
        // Statement items skip parseStatement's format checks; trusted() still enforces the
        // account match, schema, window and signature.
        val pairs = items.mapNotNull { item ->
            val statement = when (item) {
                is Statement -> item
                is JSONObject -> parseStatement(item)
                else -> null
            }
            trusted(statement, expectedAccountId, keyFor, check, now)
        }
        // Counts every trusted pair per field, so two trusted statements with the same value also
        // drop that field.
        val counts = pairs.groupingBy { it.first }.eachCount()
        // Contradictory field: dropped, never picked by order.
        return pairs.filter { counts[it.first] == 1 }.toMap()
    }

    /** The account's own statements from a response carrying a "facts" array:
     *  well-formed statements with an accepted field/value (and, when given,
     *  bound to [accountId]), one per field, in [ALL_FIELDS] order. Not
     *  signature-checked here. */
    fun parseMine(json: JSONObject?, accountId: String? = null): List<Statement> {
        val facts = json?.optJSONArray("facts") ?: return emptyList()
        // Reads at most 8 entries, more than MAX_CARD; a non-object entry becomes null and is
        // skipped but still uses a slot.
        val parsed = (0 until minOf(facts.length(), 8))
            .mapNotNull { parseStatement(facts.optJSONObject(it)) }
            .filter {
                it.field in ALL_FIELDS && validValue(it.field, it.value) &&
                    (accountId == null || it.accountId == accountId)
            }
        // A duplicate field is contradictory; drop the whole field rather than
        // pick a winner by array order.
        val counts = parsed.groupingBy { it.field }.eachCount()
        return parsed.filter { counts[it.field] == 1 }
            .sortedBy { ALL_FIELDS.indexOf(it.field) }
    }

    /** Parses up to [MAX_CARD] statements from [array]; empty for null. */
    fun fromJsonList(array: JSONArray?): List<Statement> =
        array?.let { facts ->
            (0 until minOf(facts.length(), MAX_CARD))
                .mapNotNull { parseStatement(facts.optJSONObject(it)) }
        } ?: emptyList()

    /** Whether the kept statements should be re-fetched: never within a day of
     *  the last attempt; otherwise when nothing is kept or fetched yet, the last
     *  fetch is three days old, or any kept statement expires within a day. */
    fun refreshDue(kept: List<Statement>, fetchedAt: Long?, lastAttempt: Long?, now: Long): Boolean {
        if (lastAttempt != null) {
            val since = now - lastAttempt
            // A negative gap (lastAttempt after now, e.g. after the clock moved back) does not
            // block a refresh; with lastAttempt 2 hours ago, nothing refreshes.
            if (since in 0 until DAY_MS) return false
        }
        if (kept.isEmpty() || fetchedAt == null) return true
        // Three days is 259,200,000 ms.
        if (now - fetchedAt >= 3 * DAY_MS) return true
        // Already-expired statements give a negative remainder and also trigger a refresh.
        return kept.any { it.expiresAt - now <= DAY_MS }
    }
}
