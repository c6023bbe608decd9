package com.renvotro.midnightmessenger.signalpilot

/**
 * The wire container for one encrypted message.
 *
 * The body is opaque: it carries the libsignal ciphertext as bytes.
 */
class SignalEnvelope(
    val type: Int,
    val body: ByteArray,
) {

    init {
        require(type in SUPPORTED_TYPES) { "unsupported envelope type" }
    }

    /** True for group traffic. */
    val isGroup: Boolean get() = type == 7

    fun encode(): ByteArray =
        WireWriter(MAGIC, VERSION)
            .int(type)
            .bytes(body)
            .toByteArray()

    companion object {

        private const val MAGIC = "MSEV"
        private const val VERSION = 1

        /** Envelope types: prekey message (3), ordinary message (2), group message (7). */
        private val SUPPORTED_TYPES = setOf(3, 2, 7)

        /** The largest body an envelope may carry. */
        const val MAX_BODY = 131_072

        @Throws(MalformedWireException::class)
        fun decode(encoded: ByteArray): SignalEnvelope {
            // The outer limit allows 64 bytes beyond MAX_BODY for everything in the encoding
            // except the body.
            val reader = WireReader(encoded, MAGIC, VERSION, maxTotal = MAX_BODY + 64)
            val type = reader.int()
            val body = reader.bytes(maxLength = MAX_BODY)
            reader.finish()
            // Checked here so that a bad type becomes a MalformedWireException rather than the
            // IllegalArgumentException the constructor's require would throw.
            if (type !in SUPPORTED_TYPES) throw MalformedWireException("unsupported envelope type")
            return SignalEnvelope(type, body)
        }
    }
}
