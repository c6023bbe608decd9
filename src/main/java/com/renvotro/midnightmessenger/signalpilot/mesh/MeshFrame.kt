/*
 * Converts mesh frames to and from byte arrays, where each frame begins with a one-byte type tag
 * followed by a body whose layout depends on the type. encode picks the layout from the sealed
 * subclass and writes fixed-size records, with multi-byte counts written big-endian through
 * ByteBuffer. decode first bounds the total size, then checks each type's exact length and value
 * ranges before reading, and throws MeshFormatException on any mismatch. Unknown tags, and some
 * envelopes that cannot be decoded, are kept as raw bytes, so encode returns a copy of exactly
 * those bytes.
 */
package com.renvotro.midnightmessenger.signalpilot.mesh

import java.nio.ByteBuffer

sealed interface MeshFrame {
    /** [density]/[caps] are advisory hints, only carried by version 2 and later. */
    class Hello(
        val version: Int,
        val ephemeral: ByteArray,
        val density: Int = 0,
        val caps: Int = 0,
    ) : MeshFrame

    class Inventory(val ids: List<ByteArray>) : MeshFrame
    class Want(val ids: List<ByteArray>) : MeshFrame
    class Envelope(val envelope: MeshEnvelope) : MeshFrame
    class Vaccines(val entries: List<MeshVaccine>) : MeshFrame
    class Offer(val bloom: MeshBloom, val entries: List<MeshOffer>) : MeshFrame

    /** Congestion hint with a difficulty of 0..24. */
    class Pressure(val difficulty: Int) : MeshFrame
    class Unknown(val bytes: ByteArray) : MeshFrame

    /**
     * An envelope frame this node cannot decode, kept as its raw frame bytes
     * together with the reason.
     */
    class UnsupportedEnvelope(val bytes: ByteArray, val reason: String) : MeshFrame

    companion object {
        fun encode(frame: MeshFrame): ByteArray = when (frame) {
            is Hello -> if (frame.version >= 2) {
                // A version 2 or later Hello is 12 bytes: the tag, the version, the 8-byte
                // ephemeral, then density and caps, each truncated to one byte. The buffer size
                // assumes an 8-byte ephemeral.
                ByteBuffer.allocate(12).put(T_HELLO).put(frame.version.toByte())
                    .put(frame.ephemeral).put(frame.density.toByte()).put(frame.caps.toByte()).array()
            } else {
                // Hellos before version 2 are exactly 10 bytes, and their density and caps are not
                // written.
                ByteBuffer.allocate(10).put(T_HELLO).put(frame.version.toByte())
                    .put(frame.ephemeral).array()
            }

            is Inventory -> ids(T_INVENTORY, frame.ids)
            is Want -> ids(T_WANT, frame.ids)
            is Envelope -> byteArrayOf(T_ENVELOPE) + frame.envelope.encode()

            is Vaccines -> {
                // The count must fit the single count byte, and each entry is a 16-byte id, a
                // 16-byte secret and a copies byte, 33 bytes in all; for example, 3 entries take 2
                // + 99 = 101 bytes.
                require(frame.entries.size in 1..64)
                ByteBuffer.allocate(2 + frame.entries.size * 33).put(T_VACCINES)
                    .put(frame.entries.size.toByte())
                    .also { for (v in frame.entries) it.put(v.id).put(v.secret).put(v.copies.toByte()) }
                    .array()
            }

            is Offer -> {
                require(frame.entries.size <= 256 && frame.bloom.bits.size <= 2048)
                // The layout is the tag, a hash-count byte, a 2-byte bloom length, the bloom bits,
                // a 2-byte entry count and then 50-byte entries; for example, a 128-byte bloom
                // with 2 offers takes 6 + 128 + 100 = 234 bytes.
                ByteBuffer.allocate(6 + frame.bloom.bits.size + frame.entries.size * MeshOffer.BYTES)
                    .put(T_OFFER).put(frame.bloom.hashes.toByte())
                    .putShort(frame.bloom.bits.size.toShort()).put(frame.bloom.bits)
                    .putShort(frame.entries.size.toShort())
                    .also {
                        for (e in frame.entries) {
                            it.put(e.id).put(e.nonce).put(e.hint).put(e.copies.toByte()).put(e.cls.toByte())
                        }
                    }
                    .array()
            }

            is Pressure -> byteArrayOf(T_PRESSURE, frame.difficulty.toByte())
            is Unknown -> frame.bytes.copyOf()
            is UnsupportedEnvelope -> frame.bytes.copyOf()
        }

        private fun ids(type: Byte, ids: List<ByteArray>): ByteArray {
            require(ids.size <= 256 && ids.all { it.size == 16 })
            // Inventory and Want share this layout: the tag, a 2-byte count, then 16-byte ids; 256
            // ids take 3 + 4096 = 4099 bytes.
            return ByteBuffer.allocate(3 + ids.size * 16).put(type).putShort(ids.size.toShort())
                .also { for (i in ids) it.put(i) }.array()
        }

        @Throws(MeshFormatException::class)
        fun decode(bytes: ByteArray): MeshFrame {
            // This bound is checked before the tag is read, so it applies to every type, including
            // envelopes and unknown frames.
            if (bytes.isEmpty() || bytes.size > 16640) {
                throw MeshFormatException("frame size")
            }
            // The view starts just after the tag, so the first read returns the second byte of the
            // frame.
            val b = ByteBuffer.wrap(bytes, 1, bytes.size - 1)
            return when (bytes[0]) {
                T_HELLO -> {
                    if (bytes.size < 2) throw MeshFormatException("hello")
                    val version = bytes[1].toInt() and 0xFF
                    // Version 2 and later need at least 10 bytes, and any bytes past the 12th are
                    // ignored; a 10-byte version 2 Hello decodes with density and caps of 0. Older
                    // versions must be exactly 10 bytes.
                    if (if (version >= 2) bytes.size < 10 else bytes.size != 10) {
                        throw MeshFormatException("hello")
                    }
                    // This skips the version byte, which was already read from bytes[1].
                    b.get()
                    val eph = ByteArray(8).also { b.get(it) }
                    // v2 Hello carries advisory density/caps; density is clamped to 2.
                    if (version >= 2 && bytes.size >= 12) {
                        val density = (b.get().toInt() and 0xFF).coerceAtMost(2)
                        val caps = b.get().toInt() and 0xFF
                        Hello(version, eph, density, caps)
                    } else {
                        Hello(version, eph)
                    }
                }

                T_INVENTORY, T_WANT -> {
                    if (bytes.size < 3) throw MeshFormatException("ids")
                    val count = b.short.toInt() and 0xFFFF
                    // The size must match exactly, so trailing or missing bytes are rejected; the
                    // count is read as an unsigned 16-bit value.
                    if (count > 256 || bytes.size != 3 + count * 16) {
                        throw MeshFormatException("ids")
                    }
                    val ids = List(count) { ByteArray(16).also(b::get) }
                    if (bytes[0] == T_INVENTORY) Inventory(ids) else Want(ids)
                }

                T_ENVELOPE -> try {
                    // The envelope body is everything after the tag.
                    Envelope(MeshEnvelope.decode(bytes.copyOfRange(1, bytes.size)))
                } catch (e: MeshUnsupportedException) {
                    // Keep an unsupported envelope opaque.
                    UnsupportedEnvelope(bytes.copyOf(), e.message ?: "unsupported")
                } catch (e: MeshFormatException) {
                    // A malformed envelope whose second frame byte is 2 is kept opaque instead of
                    // failing the decode; for any other version the error is rethrown.
                    if (bytes.version() == 2) {
                        UnsupportedEnvelope(bytes.copyOf(), "v2 ${e.message ?: "malformed"}")
                    } else {
                        throw e
                    }
                }

                T_VACCINES -> {
                    if (bytes.size < 2) throw MeshFormatException("vaccine")
                    val count = bytes[1].toInt() and 0xFF
                    if (count !in 1..64 || bytes.size != 2 + count * 33) {
                        throw MeshFormatException("vaccine")
                    }
                    // This skips the count byte, which was already read from bytes[1].
                    b.get()
                    Vaccines(List(count) {
                        MeshVaccine(
                            ByteArray(16).also(b::get), ByteArray(16).also(b::get),
                            b.get().toInt() and 0xFF,
                        )
                    })
                }

                T_OFFER -> {
                    if (bytes.size < 6) throw MeshFormatException("offer")
                    val hashes = b.get().toInt() and 0xFF
                    val nbits = b.short.toInt() and 0xFFFF
                    // The bloom length and the hash count must be both zero or both nonzero, so an
                    // empty bloom with no hashes is allowed.
                    if (nbits > 2048 || hashes > 16 || (nbits == 0) != (hashes == 0)) {
                        throw MeshFormatException("offer bloom")
                    }
                    // The 6 + nbits bytes cover the header, the bits and the 2-byte entry count,
                    // so the short read that follows cannot underflow.
                    if (bytes.size < 6 + nbits) throw MeshFormatException("offer")
                    val bits = ByteArray(nbits).also(b::get)
                    val count = b.short.toInt() and 0xFFFF
                    // For example, nbits 64 with 3 entries needs exactly 6 + 64 + 150 = 220 bytes.
                    if (count > 256 || bytes.size != 6 + nbits + count * MeshOffer.BYTES) {
                        throw MeshFormatException("offer")
                    }
                    Offer(
                        MeshBloom(bits, hashes),
                        List(count) {
                            // The MeshOffer constructor throws MeshFormatException for a copies
                            // value outside 1..64 or a class outside 0..2, so a single bad entry
                            // fails the whole frame.
                            MeshOffer(
                                ByteArray(16).also(b::get), ByteArray(16).also(b::get),
                                ByteArray(16).also(b::get), b.get().toInt() and 0xFF,
                                b.get().toInt() and 0xFF,
                            )
                        },
                    )
                }

                T_PRESSURE -> {
                    // The frame must be exactly the tag plus one difficulty byte, read as
                    // unsigned.
                    if (bytes.size != 2 || (bytes[1].toInt() and 0xFF) > 24) {
                        throw MeshFormatException("pressure")
                    }
                    Pressure(bytes[1].toInt() and 0xFF)
                }

                else -> Unknown(bytes.copyOf())
            }
        }

        /**
         * These tag values are the first byte of each encoded frame; any other value decodes as
         * Unknown.
         */
        private const val T_HELLO: Byte = 1
        private const val T_INVENTORY: Byte = 2
        private const val T_WANT: Byte = 3
        private const val T_ENVELOPE: Byte = 4
        private const val T_VACCINES: Byte = 5
        private const val T_OFFER: Byte = 6
        private const val T_PRESSURE: Byte = 7

        /** Version byte of a [T_ENVELOPE] body, without full decoding. */
        private fun ByteArray.version(): Int? =
            if (size > 1 && this[0] == T_ENVELOPE) this[1].toInt() and 0xFF else null
    }
}
