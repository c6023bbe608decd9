package com.renvotro.midnightmessenger.signalpilot

import java.security.MessageDigest
import java.util.Base64
import org.json.JSONObject

/**
 * Verifier for the selector's official-account directory.
 *
 * `PINNED_ROOTS` maps each signer id to its Ed25519 public key as DER
 * SubjectPublicKeyInfo (base64url, no padding). `verify` fails closed
 * for every statement citing a signer that is not pinned here.
 *
 * A statement is valid iff its signer's key is pinned here AND the
 * signature verifies AND its lifetime is within MAX_LIFETIME_MS AND now
 * is before expiresAt and not more than SKEW_MS before issuedAt AND the
 * pinned identityFingerprint equals fingerprint(the identity key the
 * user reached over the loft).
 */
object OfficialAccounts {

    /** Signer id → DER SubjectPublicKeyInfo of its Ed25519 key. */
    val PINNED_ROOTS: Map<String, String> = mapOf(
        "cell-sfo" to "MCowBQYDK2VwAyEAXv3adNpwLg3VJvrHwvm5nGAQEJw5pmxisPOJlHkdoc4"
    )
    /**
     * Five minutes (300,000 ms) of tolerated clock skew: a statement issued up to five minutes
     * after the local clock still passes.
     */
    const val SKEW_MS = 5 * 60_000L
    /**
     * Seven days, 604,800,000 ms; a longer signed lifetime is refused even when the signature is
     * good.
     */
    const val MAX_LIFETIME_MS = 7 * 24 * 60 * 60 * 1000L

    private val ACCOUNT_ID = Regex("^[0-9a-f]{32}$")
    private val USERNAME = Regex("^[a-z0-9_.]{3,32}$")
    /**
     * 43 chars is an unpadded base64url SHA-256 digest of 32 bytes, the shape fingerprint
     * produces.
     */
    private val FINGERPRINT = Regex("^[A-Za-z0-9_-]{43}$")
    private val SIGNER = Regex("^[a-z0-9-]{3,40}$")

    enum class Role(val wire: String) {
        FOUNDER("founder"), OFFICIAL("official"), AI_HOST("ai_host");

        companion object {
            /**
             * An unknown or null wire value gives null, so parse drops the statement.
             */
            fun of(wire: String?) = entries.firstOrNull { it.wire == wire }
        }
    }

    /** Canonical directory statement. */
    class Statement(
        val accountId: String,
        val username: String,
        val role: Role,
        val identityFingerprint: String,
        val issuedAt: Long,
        val expiresAt: Long,
        val signer: String,
        val sig: String,
    ) {
        /** Byte-exact signed template: fields joined by "\n", no
         * trailing newline. */
        fun signedText(): ByteArray = listOf(
            "midnight-select-official-account", accountId, username, role.wire,
            identityFingerprint, issuedAt.toString(), expiresAt.toString(), signer,
        ).joinToString("\n").toByteArray(Charsets.UTF_8)

        /**
         * Writes exactly the keys parse reads, with v = 1, so parse(toJson()) gives back the same
         * fields.
         */
        fun toJson(): JSONObject = JSONObject()
            .put("v", 1).put("accountId", accountId).put("username", username)
            .put("role", role.wire).put("identityFingerprint", identityFingerprint)
            .put("issuedAt", issuedAt).put("expiresAt", expiresAt)
            .put("signer", signer).put("sig", sig)
    }

    fun parse(json: JSONObject?): Statement? {
        // optInt gives 0 for a missing or non-numeric "v", so unversioned input is refused.
        if (json == null || json.optInt("v") != 1) return null
        val accountId = json.optString("accountId").takeIf { ACCOUNT_ID.matches(it) } ?: return null
        val username = json.optString("username").takeIf { USERNAME.matches(it) } ?: return null
        val role = Role.of(json.optString("role")) ?: return null
        val fp = json.optString("identityFingerprint").takeIf { FINGERPRINT.matches(it) } ?: return null
        // A missing timestamp falls back to -1 and fails the positive check.
        val issuedAt = json.optLong("issuedAt", -1L).takeIf { it > 0 } ?: return null
        // Must be strictly later than issuedAt; a zero-length lifetime is refused.
        val expiresAt = json.optLong("expiresAt", -1L).takeIf { it > issuedAt } ?: return null
        val signer = json.optString("signer").takeIf { SIGNER.matches(it) } ?: return null
        // A 64-byte signature is 86 chars unpadded (88 padded); the cap bounds decode work.
        val sig = json.optString("sig").takeIf { it.isNotEmpty() && it.length <= 128 } ?: return null
        return Statement(accountId, username, role, fp, issuedAt, expiresAt, signer, sig)
    }

    /** Base64url(sha-256(identity key bytes)) — what operators pin. */
    fun fingerprint(identityKey: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(identityKey))

    /**
     * The whole policy. `roots` defaults to [PINNED_ROOTS].
     *
     * @param identityKey the key the user reached over the loft — the
     *   statement's fingerprint is checked against it.
     */
    fun verify(
        s: Statement?,
        accountId: String?,
        identityKey: ByteArray?,
        now: Long,
        check: CellFailover.SignatureCheck,
        roots: Map<String, String> = PINNED_ROOTS,
    ): Boolean {
        // Cheap field checks run before the signature check; any failure returns false.
        if (s == null || accountId == null || identityKey == null) return false
        if (s.accountId != accountId) return false
        if (s.expiresAt - s.issuedAt > MAX_LIFETIME_MS) return false
        // Expired at exactly expiresAt. With now = 1,000,000, an issuedAt up to 1,300,000 is still
        // accepted.
        if (now >= s.expiresAt || s.issuedAt > now + SKEW_MS) return false
        if (fingerprint(identityKey) != s.identityFingerprint) return false
        // The key comes only from roots by signer id, never from the statement itself.
        val pub = CellFailover.rawEd25519(roots[s.signer]) ?: return false
        // Trailing '=' is stripped so padded and unpadded encodings decode alike; malformed base64
        // gives null.
        val sigBytes = runCatching { Base64.getUrlDecoder().decode(s.sig.trimEnd('=')) }.getOrNull()
        if (sigBytes == null || sigBytes.size != 64) return false
        // An exception from the check counts as a failed signature.
        return runCatching { check.verify(s.signedText(), sigBytes, pub) }.getOrDefault(false)
    }
}
