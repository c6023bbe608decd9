package com.renvotro.midnightmessenger.signalpilot.mesh

/**
 * Carrier vaccine: a certificate that a message was delivered, so carriers holding a matching copy can
 * evict it. Only the hash of [secret] ([MeshWire.vaccineHash]) is matched against carried messages.
 * [copies] is bounded like an envelope's spray quota.
 */
class MeshVaccine(
    /** The delivered message's id ([MeshWire.ID_BYTES] bytes). */
    val id: ByteArray,
    /** The vaccine secret ([MeshWire.VACCINE_SECRET_BYTES] bytes), see [MeshWire.vaccineSecret]. */
    val secret: ByteArray,
    val copies: Int
) {
    /**
     * Rejects malformed input at construction, so every instance holds exact-width id and secret
     * and 1..MAX_COPIES copies.
     */
    init {
        if (id.size != MeshWire.ID_BYTES || secret.size != MeshWire.VACCINE_SECRET_BYTES ||
            copies !in 1..MeshWire.MAX_COPIES) {
            throw MeshFormatException("vaccine")
        }
    }

    /** Hex form of [id]. */
    val idHex: String get() = MeshWire.hex(id)

    /**
     * 33 = 16 id bytes + 16 secret bytes + 1 copies byte.
     */
    companion object {
        /** Encoded size: id + secret + one copies byte. */
        const val BYTES = 33
    }
}
