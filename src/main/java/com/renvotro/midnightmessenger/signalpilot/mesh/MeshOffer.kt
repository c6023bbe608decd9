package com.renvotro.midnightmessenger.signalpilot.mesh

import java.security.MessageDigest

/**
 * An offered entry: 16-byte id, nonce and recipient hint, a copy budget of
 * 1..64 and a class of 0..2.
 */
class MeshOffer(
    val id: ByteArray,
    val nonce: ByteArray,
    val hint: ByteArray,
    val copies: Int,
    val cls: Int,
) {
    init {
        require(
            id.size == 16 &&
                nonce.size == 16 &&
                hint.size == 16,
        ) { throw MeshFormatException("offer") }
        // The lambda throws MeshFormatException itself, so bad fields fail as format errors rather
        // than IllegalArgumentException.
        require(copies in 1..64 && cls in 0..2) {
            throw MeshFormatException("offer")
        }
    }

    val idHex: String get() = MeshWire.hex(id)

    /** True if [identityKey] is the probable recipient of this offer. */
    fun hintMatches(identityKey: ByteArray): Boolean =
        MessageDigest.isEqual(MeshWire.hint(identityKey, nonce), hint)

    companion object {
        // 50 bytes per entry, in the field order MeshFrame writes.
        const val BYTES = 16 + 16 + 16 + 1 + 1
    }
}
