package com.renvotro.midnightmessenger.signalpilot

import java.util.Base64
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.signal.libsignal.metadata.certificate.SenderCertificate
import org.signal.libsignal.protocol.ecc.ECPublicKey

/**
 * The signed sealed-sender revocation feed — pure (parse, verify, the per-root monotonic state, and the in-flight
 * certificate revocation check).
 */
object SealedSenderRevocations {
    const val FORMAT = "carriermsg-sealed-sender-revocations/v1"
    const val MAX_REVOKED = 1000
    private const val MAX_KEY_ID = 0xFFFFFFFFL

    /**
     * The signature input: fields joined by newline — the format, the trust-root id, the version, the issue time, and
     * the key ids joined by comma. No delimiter (newline/comma) appears in a base64 id, so the framing is unambiguous.
     */
    fun statement(trustRoot: String, version: Int, issuedAt: Long, keyIds: List<Long>): ByteArray =
        listOf(FORMAT, trustRoot, "$version", "$issuedAt", keyIds.joinToString(",")).joinToString("\n").toByteArray(Charsets.UTF_8)

    /**
     * Maps '-' and '_' to the standard alphabet, so URL-safe and standard base64 both decode.
     * Malformed text throws, and verify turns that into null.
     */
    private fun decode(text: String): ByteArray =
        Base64.getDecoder().decode(text.replace('-', '+').replace('_', '/'))

    class Checked(val trustRoot: String, val rootBytes: ByteArray, val version: Int, val issuedAt: Long, val keyIds: List<Long>)
    class Held(val version: Int, val keyIds: Set<Long>)

    /**
     * Verify a revocation document against the given trust roots. Null for any malformed, unknown-root or badly
     * signed document, or on any error.
     */
    fun verify(json: JSONObject?, trustRoots: List<ECPublicKey>): Checked? {
        return try {
            if (json == null || json.optString("format") != FORMAT) return null
            // Only integral JSON values count. 2.0 or "2" is refused, and the range
            // 1..Int.MAX_VALUE makes the toInt() below lossless.
            val version = (json.opt("version") as? Number)?.toLong()
                ?.takeIf { it in 1..kotlin.Int.MAX_VALUE.toLong() && (json.opt("version") is Int || json.opt("version") is Long) }
                ?.toInt() ?: return null
            val issuedAt = json.opt("issuedAt").let { (it as? Int)?.toLong() ?: (it as? Long) }
                ?.takeIf { it >= 0L } ?: return null
            val raw = json.optJSONArray("revokedKeyIds") ?: return null
            // The size cap is checked before any element is read.
            if (raw.length() > MAX_REVOKED) return null
            val keyIds = (0 until raw.length()).map {
                (raw.get(it) as? Int)?.toLong() ?: (raw.get(it) as? Long) ?: return null
            }
            if (keyIds.any { it !in 1..MAX_KEY_ID }) return null
            if (keyIds.zipWithNext().any { (a, b) -> a >= b }) return null     // no duplicates, a canonical order
            val rootText = json.optString("trustRoot").takeIf { it.isNotEmpty() } ?: return null
            val rootBytes = decode(rootText)
            if (rootBytes.size != 33) return null                               // serialized key size
            val root = trustRoots.firstOrNull { it.serialize().contentEquals(rootBytes) } ?: return null
            val signature = decode(json.optString("signature"))
            if (signature.size != 64) return null                               // a 64-byte signature
            // The statement is built from trustRoot exactly as written in the document, not from
            // re-encoded bytes.
            if (!root.verifySignature(statement(rootText, version, issuedAt, keyIds), signature)) return null
            Checked(rootText, rootBytes, version, issuedAt, keyIds)
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Fold a verified document into the per-root state: a version no newer than the held one for that root is
     * ignored (never rollback); a newer one replaces that root's revocation set as-is.
     */
    fun merge(held: Map<String, Held>, checked: Checked): Map<String, Held> {
        // The state is keyed by the standard base64 of the root bytes. URL-safe and standard
        // spellings of one root therefore share one entry.
        val rootKey = Base64.getEncoder().encodeToString(checked.rootBytes)
        val existing = held[rootKey]
        // An equal version is also ignored, so replaying the current version can't swap its set.
        return if (existing != null && checked.version <= existing.version) held
        else held + (rootKey to Held(checked.version, checked.keyIds.toSet()))
    }

    /** Is this sender certificate's signing key (its key id, for the root that signed it) in a held state? */
    @Throws(Exception::class)
    fun revoked(certificate: SenderCertificate, trustRoots: List<ECPublicKey>, held: Map<String, Held>): Boolean {
        // With nothing held, this returns before the certificate is parsed.
        if (held.isEmpty()) return false
        val signer = certificate.signer
        // Masks to unsigned 32 bits to match ids held in 1..0xFFFFFFFF. For example, a keyId of -1
        // becomes 4294967295.
        val keyId = signer.keyId.toLong() and 0xFFFFFFFFL
        // The id must be held under a root that actually signed this signer. An id revoked under
        // one root never revokes another root's signer.
        return trustRoots.any { root ->
            held[Base64.getEncoder().encodeToString(root.serialize())]?.keyIds?.contains(keyId) == true &&
                root.verifySignature(signer.certificate, signer.signature)
        }
    }

    @Throws(JSONException::class)
    fun encodeHeld(held: Map<String, Held>): JSONObject {
        val obj = JSONObject()
        held.forEach { (root, h) ->
            obj.put(root, JSONObject().put("version", h.version).put("keyIds", JSONArray(h.keyIds.sorted())))
        }
        return obj
    }

    fun decodeHeld(json: JSONObject?): Map<String, Held> {
        json ?: return emptyMap()
        val out = mutableMapOf<String, Held>()
        json.keys().forEach { root ->
            try {
                val entry = json.getJSONObject(root)
                val ids = entry.getJSONArray("keyIds")
                // A bad entry is skipped while the others load. At most MAX_REVOKED ids are read
                // per root.
                out[root] = Held(entry.getInt("version"), (0 until ids.length().coerceAtMost(MAX_REVOKED)).map { ids.getLong(it) }.toSet())
            } catch (_: Throwable) { /* skip a bad entry */ }
        }
        return out
    }
}
