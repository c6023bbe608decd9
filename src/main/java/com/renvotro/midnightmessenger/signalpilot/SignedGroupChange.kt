package com.renvotro.midnightmessenger.signalpilot

import java.security.MessageDigest
import java.util.Base64

import org.json.JSONException
import org.json.JSONObject
import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.IdentityKeyPair

/**
 * A group change exactly as received, with its bytes kept for byte-exact resharing.
 * [GroupChange] is a decoded view of [bytes].
 */
class SignedGroupChange(
    val bytes: ByteArray,
    val signature: ByteArray,
) {

    /** Decoded fields. Null if [bytes] do not decode. */
    val change: GroupChange? by lazy { GroupChange.decode(bytes) }

    /** SHA-256 of [bytes]. */
    val hash: ByteArray by lazy { MessageDigest.getInstance("SHA-256").digest(bytes) }

    /** Checks the issuer's signature over [bytes] against [issuerIdentity]. */
    fun verify(issuerIdentity: IdentityKey): Boolean =
        signature.size == 64 &&
        runCatching { issuerIdentity.publicKey.verifySignature(bytes, signature) }
            .getOrDefault(false)

    /**
     * True if this change supersedes [other]. Higher sequence wins; equal sequences resolve by
     * hash, the smaller one winning.
     */
    fun newerThan(other: SignedGroupChange?): Boolean {
        // An undecodable change never supersedes anything.
        val mine = change ?: return false
        // A decodable change supersedes null, and it supersedes an other whose bytes do not
        // decode.
        val theirs = other?.change ?: return true
        if (mine.seq != theirs.seq) return mine.seq > theirs.seq
        // The hash tie-break lets every holder pick the same winner whatever the arrival order.
        // Identical bytes hash equal, so neither copy is newer than the other.
        return compareUnsigned(hash, other.hash) < 0
    }

    /** Relay wire / local storage form. Keeps the original bytes. */
    @Throws(JSONException::class)
    fun toJson(): JSONObject =
        JSONObject()
            .put("rec", bytes.b64())
            .put("sig", signature.b64())

    override fun equals(other: Any?): Boolean =
        other is SignedGroupChange &&
            bytes.contentEquals(other.bytes) &&
            signature.contentEquals(other.signature)

    /**
     * Hashing only the bytes is consistent with equals, because equal objects always have equal
     * bytes.
     */
    override fun hashCode(): Int = bytes.contentHashCode()

    companion object {

        /** Sign a change with the issuer's identity. */
        fun sign(change: GroupChange, identity: IdentityKeyPair): SignedGroupChange {
            val encoded = change.encode()
            return SignedGroupChange(encoded, identity.privateKey.calculateSignature(encoded))
        }

        fun fromJson(json: JSONObject?): SignedGroupChange? {
            if (json == null) return null
            return try {
                val recordBytes = Base64.getDecoder().decode(json.getString("rec"))
                val sigBytes = Base64.getDecoder().decode(json.getString("sig"))
                SignedGroupChange(recordBytes, sigBytes).takeIf {
                    // Size bound and decodability are checked before the change is used.
                    it.bytes.size <= 8192 && it.change != null
                }
            } catch (_: JSONException) {
                null
            } catch (_: IllegalArgumentException) {
                // Base64 decoding throws IllegalArgumentException on malformed input.
                null
            }
        }

        /** Lexicographic unsigned comparison. */
        private fun compareUnsigned(a: ByteArray, b: ByteArray): Int {
            val shared = minOf(a.size, b.size)
            for (i in 0 until shared) {
                // Masking with 0xFF reads bytes as 0..255, so 0x80 counts as 128 and sorts after
                // 0x7F.
                val d = (a[i].toInt() and 0xFF) - (b[i].toInt() and 0xFF)
                if (d != 0) return d
            }
            // When one array is a prefix of the other, the shorter sorts first.
            return a.size - b.size
        }

        private fun ByteArray.b64(): String = Base64.getEncoder().encodeToString(this)
    }
}
