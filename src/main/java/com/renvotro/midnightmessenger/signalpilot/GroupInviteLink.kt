package com.renvotro.midnightmessenger.signalpilot

import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.Locale
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject
import org.signal.libsignal.protocol.kdf.HKDF

/**
 * Groups - invite links.
 *
 * A link is `[SITE]/g/<ID>#<SECRET>`: `ID` names the link, `SECRET` opens it.
 *
 * This file is the format and the crypto:
 *  - parts: ID and SECRET, each 16 random bytes, base64url without padding
 *  - derived keys: blob key (AES-256-GCM) and join key (HMAC), separate domains off libsignal's
 *    HKDF with a salt of [PREFIX] and the ID
 *  - the blob: `[version byte][12-byte nonce][GCM ciphertext||tag]`, base64url, AAD = [PREFIX]+ID
 *  - join proofs: `HMAC(join key, PREFIX|join|groupId|accountId)`, compared constant-time
 */
object GroupInviteLink {

    const val SITE = "https://invites.example"

    /** The crypto domain: salt, HKDF labels and join-token prefix. */
    const val PREFIX = "carriermsg/group-invite/v1"

    /**
     * This is the first byte of every blob. openBytes rejects any other value.
     */
    private const val VERSION: Byte = 1

    private const val RAW_BYTES = 16        // ID and SECRET
    private const val NONCE_BYTES = 12      // AES-GCM
    private const val TAG_BYTES = 16

    /** Longest group name an invite may carry. */
    const val MAX_NAME = 64

    /**
     * What an invite may be valid for, and how often it may be used. `null` is "no limit".
     */
    val EXPIRY_CHOICES: List<Long?> = listOf(
        1 * 24 * 3600_000L,    // 1 day
        7 * 24 * 3600_000L,    // 1 week
        null,                  // never
    )
    /**
     * null here means unlimited uses.
     */
    val MAX_USES_CHOICES: List<Int?> = listOf(null, 1, 5, 10, 25)

    /**
     * One invite, both of its secrets in base64url text; [link] is the shareable URL.
     */
    data class Parts(val id: String, val secret: String) {
        val link: String
            get() = "$SITE/g/$id#$secret"
    }

    /** A fresh invite. 128 random bits each for ID and SECRET. */
    fun newParts(random: SecureRandom = SecureRandom()): Parts {
        val id = ByteArray(RAW_BYTES).also(random::nextBytes)
        val secret = ByteArray(RAW_BYTES).also(random::nextBytes)
        return Parts(b64u(id), b64u(secret))
    }

    /**
     * What [parse] found in something scanned or typed.
     *
     * `Link` means this is a well-formed invite link. `Damaged` means it claims to be an invite
     * (our host, the `/g/` path) and is not - `null` means nothing here was ours to begin with.
     */
    sealed interface Parsed {
        data class Link(val parts: Parts) : Parsed
        data object Damaged : Parsed
    }

    /**
     * Anything origin-ish is rejected HERE, in the parser a raw scanner value flows through, not
     * in the caller: a userinfo part or a non-default port makes the value not ours.
     */
    fun parse(raw: String?): Parsed? {
        // Bounded before anything looks at it: a scanned value is attacker-chosen.
        if (raw == null || raw.length > 512) return null
        val s = raw.trim()
        val uri = runCatching {
            // A bare host with no scheme is given https here, so that the scheme check below
            // accepts it.
            URI(if (s.startsWith("invites.example/", true) || s.startsWith("www.invites.example/", true)) "https://$s" else s)
        }.getOrNull() ?: return null
        if (uri.scheme?.lowercase(Locale.ROOT) != "https" || uri.rawUserInfo != null) return null
        val host = uri.host?.lowercase(Locale.ROOT)
        // A port of -1 means no port was written. Only that or an explicit 443 passes.
        if (host !in HOSTS || (uri.port != -1 && uri.port != 443)) return null

        // Empty segments are dropped, so "/g//ID/" splits the same way as "/g/ID".
        val segs = (uri.rawPath ?: "").split('/').filter { it.isNotEmpty() }
        if (segs.firstOrNull() != "g") return null
        val id = segs.getOrNull(1)
        // The fragment is taken raw, not percent-decoded, so an escaped character in the SECRET
        // fails isRaw instead of being silently decoded.
        val secret = uri.rawFragment
        // Past this point the value is on our host under /g/, so any further defect is reported as
        // Damaged rather than null.
        if (segs.size != 2 || id == null || secret == null || !isRaw(id) || !isRaw(secret)) {
            return Parsed.Damaged
        }
        return Parsed.Link(Parts(id, secret))
    }

    private val HOSTS = setOf("invites.example", "www.invites.example")

    /**
     * 16 bytes, base64url, no padding, in canonical form: round-tripping through the encoder
     * rejects a second spelling of the same bytes.
     */
    fun isRaw(value: String): Boolean {
        if (value.length != 22) return false
        // With 16 bytes, 22 characters carry 132 bits, so the last character has 4 spare bits.
        // Decoding alone would accept several spellings of the same ID or SECRET. Re-encoding and
        // comparing keeps only the canonical one.
        if (!value.all { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it == '-' || it == '_' }) {
            return false
        }
        val bytes = runCatching { Base64.getUrlDecoder().decode(value) }.getOrNull() ?: return false
        return bytes.size == 16 && b64u(bytes) == value
    }

    private fun salt(id: String): ByteArray = "$PREFIX|$id".toByteArray()

    /**
     * Separate domains: same root key, distinct info labels.
     */
    private fun derive(parts: Parts, label: String): ByteArray =
        HKDF.deriveSecrets(unb64u(parts.secret), salt(parts.id), "$PREFIX|$label".toByteArray(), 32)

    /** AES-256-GCM key that reads and writes the invite blob. */
    fun blobKey(parts: Parts): ByteArray = derive(parts, "blob")

    /** HMAC key that authenticates a join request. */
    fun joinKey(parts: Parts): ByteArray = derive(parts, "join")

    /**
     * Seal plaintext under the blob key. [nonce] defaults to a random one.
     * The AAD is bound to the link ID, so the blob cannot be lifted from one link and presented
     * as another. Returns a base64url string.
     */
    fun seal(parts: Parts, plaintext: ByteArray, nonce: ByteArray = ByteArray(NONCE_BYTES).also { SecureRandom().nextBytes(it) }): String {
        require(nonce.size == NONCE_BYTES)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(blobKey(parts), "AES"), GCMParameterSpec(TAG_BYTES * 8, nonce))
        // The same bytes that salt the HKDF are used as AAD, so the ID is bound both into the key
        // and into the tag.
        cipher.updateAAD(salt(parts.id))
        // For example, a 100-byte plaintext seals to 1 + 12 + 100 + 16 = 129 bytes before
        // base64url.
        return b64u(byteArrayOf(VERSION) + nonce + cipher.doFinal(plaintext))
    }

    /** The invite, sealed as JSON. */
    fun seal(parts: Parts, invite: Invite): String =
        seal(parts, invite.toJson().toString().toByteArray(Charsets.UTF_8))

    fun openBytes(parts: Parts, blob: String): ByteArray? = runCatching {
        val all = unb64u(blob)
        // The shortest valid blob is 1 + 12 + 16 = 29 bytes, which is an empty plaintext. Any
        // other first byte is rejected before decrypting.
        require(all.size >= 1 + NONCE_BYTES + TAG_BYTES && all[0] == VERSION)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(blobKey(parts), "AES"), GCMParameterSpec(TAG_BYTES * 8, all.copyOfRange(1, 1 + NONCE_BYTES)))
        cipher.updateAAD(salt(parts.id))
        // The ciphertext and tag start after the version byte and nonce, at offset 13. A wrong
        // key, AAD or tag throws, and the runCatching turns that into null.
        cipher.doFinal(all, 1 + NONCE_BYTES, all.size - 1 - NONCE_BYTES)
    }.getOrNull()

    /** [openBytes] plus [decode]: authentic bytes that fail to decode are still no invite. */
    fun open(parts: Parts, blob: String): Invite? = openBytes(parts, blob)?.let(::decode)

    /** The token a joiner presents: HMAC over the group and joiner under the join key. */
    fun token(parts: Parts, groupId: String, joiner: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(joinKey(parts), "HmacSHA256"))
        return b64u(mac.doFinal("$PREFIX|join|$groupId|$joiner".toByteArray()))
    }

    fun tokenMatches(parts: Parts, groupId: String, joiner: String, offered: String?): Boolean {
        // Compared in constant time.
        if (offered == null) return false
        // isEqual also returns false on a length mismatch, so a short or padded token never
        // matches.
        return MessageDigest.isEqual(token(parts, groupId, joiner).toByteArray(), offered.toByteArray())
    }

    /**
     * The group a link points at.
     */
    data class Invite(
        val groupId: String,
        val name: String,
        val members: Int,
        val admin: String,
        val approve: Boolean,
        val createdAt: Long,
        val expiresAt: Long?,
    ) {
        /**
         * The invite already counts as expired at the exact millisecond of expiresAt.
         */
        fun expired(now: Long): Boolean = expiresAt != null && expiresAt <= now

        fun toJson(): JSONObject = JSONObject()
            .put("v", 1)
            .put("group", groupId)
            .put("name", name)
            .put("members", members)
            .put("admin", admin)
            .put("approve", approve)
            .put("createdAt", createdAt)
            .apply { if (expiresAt != null) put("expiresAt", expiresAt) }
    }

    /** Strict: any missing or malformed field yields null. */
    fun decode(plaintext: ByteArray): Invite? = runCatching {
        val o = JSONObject(String(plaintext, Charsets.UTF_8))
        // Only a boxed Int 1 passes. A string "1" or a double 1.0 fails.
        require(o.get("v") == 1)
        val group = o.getString("group")
        // Group ids are lowercase canonical UUIDs.
        require(group == group.lowercase(Locale.ROOT) && UUID.fromString(group).toString() == group)
        val name = o.getString("name")
        require(name.isNotBlank() && name.length <= MAX_NAME)
        // Must be an actual integer, not a string or a double.
        val members = o.get("members")
        // Members must fall between 1 and 50 inclusive.
        require(members is Int && members in 1..50)
        val admin = o.getString("admin")
        require(AccountId.isValid(admin))
        // No defaulting: a missing or non-boolean `approve` is rejected.
        val approve = o.get("approve") as? Boolean ?: throw IllegalArgumentException()
        // A missing field or a non-number throws here, and the runCatching turns that into null.
        // Doubles are truncated by toLong.
        val createdAt = (o.get("createdAt") as Number).toLong()
        // An absent expiresAt and a JSON null both mean the invite never expires.
        val expiresAt = if (o.has("expiresAt") && !o.isNull("expiresAt")) (o.get("expiresAt") as Number).toLong() else null
        Invite(group, name, members, admin, approve, createdAt, expiresAt)
    }.getOrNull()

    private fun b64u(b: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(b)
    private fun unb64u(s: String) = Base64.getUrlDecoder().decode(s)
}
