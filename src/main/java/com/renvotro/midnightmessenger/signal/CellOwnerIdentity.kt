package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.signalpilot.CellOwners
import java.util.Base64
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * This account's Loft-owner key: an Ed25519 key derived from the account's root secret, so every
 * device of the account signs as the same owner. The public key and signatures travel as
 * unpadded base64url.
 */
class CellOwnerIdentity private constructor(private val key: Ed25519PrivateKeyParameters) {

    private val pubRaw: ByteArray = key.generatePublicKey().encoded

    /** The 32-byte public key, base64url. */
    val ownerPub: String = b64(pubRaw)

    /** `o-` + the key's short hash, as the relay knows the owner. */
    val ownerTag: String = CellOwners.ownerTag(pubRaw)

    /** Signs the owner registration made at [issuedAt]. */
    fun registerSignature(issuedAt: Long): String = sign(CellOwners.registerMessage(ownerTag, issuedAt))

    /** Signs the binding of cell [cellId] to this owner, issued at [issuedAt]. */
    fun bindingSignature(cellId: String, issuedAt: Long): String =
        sign(CellOwners.bindingMessage(cellId, ownerTag, issuedAt))

    private fun sign(message: String): String {
        val bytes = message.toByteArray(Charsets.UTF_8)
        val signer = Ed25519Signer()
        signer.init(true, key)
        signer.update(bytes, 0, bytes.size)
        return b64(signer.generateSignature())
    }

    companion object {
        private val INFO = "midnight-select/owner-key/v1".toByteArray(Charsets.UTF_8)

        private fun b64(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

        /** Derives the identity; the same secret always gives the same key. */
        fun fromRootSecret(rootSecret: ByteArray): CellOwnerIdentity {
            require(rootSecret.size >= 32) { "root secret too short" }
            val seed = ByteArray(Ed25519PrivateKeyParameters.KEY_SIZE)
            val hkdf = HKDFBytesGenerator(SHA256Digest())
            hkdf.init(HKDFParameters(rootSecret, null, INFO))
            hkdf.generateBytes(seed, 0, seed.size)
            try {
                return CellOwnerIdentity(Ed25519PrivateKeyParameters(seed, 0))
            } finally {
                seed.fill(0)
            }
        }
    }
}
