package com.renvotro.midnightmessenger.signalpilot.mesh

import java.nio.ByteBuffer

/**
 * One message travelling the mesh. Pure data; `body` is opaque bytes that
 * this class never opens.
 */
class MeshEnvelope(
    val kind: Int,
    val hops: Int,
    val maxHops: Int,
    val expiresAt: Long,
    val nonce: ByteArray,
    val hint: ByteArray,
    val body: ByteArray,
    // v2 fields.
    val version: Int = 1,
    val copies: Int = 0,
    val cls: Int = 1,
    val vaccine: ByteArray? = null,
    val stamp: Long? = null,
) {
    /**
     * Every rule here runs on each construction, including withHops, withCopies and withStamp, so
     * a copy with an out-of-range count throws instead of encoding.
     */
    init {
        if (kind !in 1..3) throw MeshFormatException("kind")
        when (version) {
            1 -> {
                // v1 allows a radius of up to 8 hops.
                if (maxHops !in 1..8 || hops !in 1..maxHops) throw MeshFormatException("hops")
            }
            2 -> {
                // v2 fixes maxHops at 64; it is not carried on the wire.
                if (maxHops != 64 || hops !in 1..64) throw MeshFormatException("hops")
                // A v2 envelope must carry 1..64 copies. The default of 0 only suits v1, so v2
                // callers always pass a count.
                if (copies !in 1..64) throw MeshFormatException("copies")
                // Class 2 belongs to kind 3, and only to it.
                if (cls !in 0..2 || (kind == 3) != (cls == 2)) {
                    throw MeshFormatException("class")
                }
                // Expiry rides v2 as 10-minute ticks on a u32.
                if (expiresAt <= 0 || expiresAt % 600_000L != 0L ||
                    expiresAt / 600_000L > 0xFFFFFFFFL) throw MeshFormatException("expiry")
                // A null vaccine is allowed. When present it must be exactly 32 bytes, the fixed
                // width that size and decodeV2 reserve for it.
                if (vaccine != null && vaccine.size != 32) throw MeshFormatException("vaccine")
            }
            else -> throw MeshFormatException("version")
        }
        // Both versions carry nonce and hint as fixed 16-byte fields with no length prefix, so any
        // other size would shift every later field.
        if (nonce.size != 16 || hint.size != 16) throw MeshFormatException("lengths")
        // Empty bodies are refused, and 16384 matches the cap both decoders apply before
        // allocating.
        if (body.isEmpty() || body.size > 16384) throw MeshFormatException("body")
    }

    /**
     * v1 identity = everything except `hops`. v2 identity leaves out the
     * fields a carrier changes (hops, copies, stamp).
     */
    val id: ByteArray by lazy {
        // v2 hashes expiryUnits, not expiresAt. This loses nothing, because init already forces a
        // v2 expiresAt onto a whole tick.
        if (isV2) MeshWire.idOfV2(kind, cls, expiryUnits, nonce, hint, vaccine, body)
        else MeshWire.idOf(kind, maxHops, expiresAt, nonce, hint, body)
    }
    val idHex: String by lazy { MeshWire.hex(id) }

    val isV2 get() = version == 2

    /** 10-minute ticks, as carried on the v2 wire. */
    val expiryUnits: Long get() = expiresAt / 600_000L

    // Encoded size from the retained fields; the encoder allocates exactly
    // this, so it cannot drift from the buffer puts.
    val size: Int get() = if (!isV2) HEADER + body.size else
        V2_HEADER + (if (vaccine != null) 32 else 0) + (if (stamp != null) 8 else 0) + body.size

    /** Same message with a new hop count. */
    fun withHops(newHops: Int) =
        MeshEnvelope(kind, newHops, maxHops, expiresAt, nonce, hint, body, version, copies, cls, vaccine, stamp)

    /** Same message with a new copy count. */
    fun withCopies(newCopies: Int) =
        MeshEnvelope(kind, hops, maxHops, expiresAt, nonce, hint, body, version, newCopies, cls, vaccine, stamp)

    /** Same message with a new (or no) stamp. */
    fun withStamp(newStamp: Long?) =
        MeshEnvelope(kind, hops, maxHops, expiresAt, nonce, hint, body, version, copies, cls, vaccine, newStamp)

    fun encode(): ByteArray {
        if (isV2) {
            // The puts below must add up to size exactly. A missing put leaves zero bytes at the
            // tail, and an extra one throws BufferOverflowException.
            val b = ByteBuffer.allocate(size)
            b.put(2.toByte())
            b.put(kind.toByte())
            b.put(cls.toByte())
            b.put(hops.toByte())
            b.put(copies.toByte())
            // Flags: bit 0 = vaccine present, bit 1 = stamp present.
            b.put(((if (vaccine != null) 1 else 0) or
                (if (stamp != null) 2 else 0)).toByte())
            // init keeps units within u32, so toInt keeps all 32 bits. Units above Int.MAX_VALUE
            // come out negative here and decodeV2 masks them back, e.g. 0xFFFFFFFF becomes -1 and
            // then 4294967295.
            b.putInt(expiryUnits.toInt())
            b.put(nonce)
            b.put(hint)
            vaccine?.let { b.put(it) }
            stamp?.let { b.putLong(it) }
            b.putInt(body.size)
            b.put(body)
            return b.array()
        }
        val b = ByteBuffer.allocate(size)
        b.put(1)
        b.put(kind.toByte())
        b.put(hops.toByte())
        b.put(maxHops.toByte())
        b.putLong(expiresAt)
        b.put(nonce)
        b.put(hint)
        b.putInt(body.size)
        b.put(body)
        return b.array()
    }

    companion object {
        /** Origin path: draws the nonce, binds the recipient into the hint. */
        fun create(
            body: ByteArray,
            recipientIdentityKey: ByteArray,
            expiresAt: Long,
            maxHops: Int = 7,
        ): MeshEnvelope {
            val nonce = MeshWire.nonceFor(body)
            return MeshEnvelope(1, hops = 1, maxHops, expiresAt, nonce,
                MeshWire.hint(recipientIdentityKey, nonce), body)
        }

        /**
         * A v1 origin message expressed on the v2 wire, starting at
         * [startHop].
         */
        fun v2Twin(v1: MeshEnvelope, copies: Int, startHop: Int, vaccine: ByteArray?): MeshEnvelope =
            MeshEnvelope(v1.kind, startHop, 64,
                // Expiry snapped to coarse 10-minute ticks.
                600_000L * MeshWire.coarseExpiryUnits(v1.expiresAt),
                v1.nonce, v1.hint, v1.body, version = 2,
                copies = copies, cls = if (v1.kind == 3) 2 else 1,
                vaccine = vaccine)

        /** The content id a v1 message travels under as v2. */
        fun v2IdFor(v1: MeshEnvelope, vaccine: ByteArray?): String =
            v2Twin(v1, copies = 1, startHop = 1, vaccine = vaccine).idHex

        /**
         * @throws MeshFormatException malformed.
         * @throws MeshUnsupportedException valid, but a revision we don't
         *   speak.
         */
        @Throws(MeshFormatException::class)
        fun decode(bytes: ByteArray): MeshEnvelope {
            if (bytes.isEmpty()) throw MeshFormatException("short")
            when (bytes[0].toInt() and 0xFF) {
                2 -> return decodeV2(bytes)
                1 -> Unit // falls through to the v1 layout below
                else -> throw MeshUnsupportedException("version")
            }
            // This is checked only after dispatch, because v2 has its own 46-byte header, shorter
            // than this 48.
            if (bytes.size < HEADER) throw MeshFormatException("short")
            val b = ByteBuffer.wrap(bytes)
            b.get() // version
            val kind = b.get().toInt() and 0xFF
            val hops = b.get().toInt() and 0xFF
            val maxHops = b.get().toInt() and 0xFF
            val expiresAt = b.long
            val nonce = ByteArray(16).also { b.get(it) }
            val hint = ByteArray(16).also { b.get(it) }
            val bodyLength = b.int
            // Length is checked before anything is allocated for it.
            if (bodyLength <= 0 || bodyLength > 16384 || bodyLength != b.remaining()) {
                throw MeshFormatException("length")
            }
            val body = ByteArray(bodyLength).also { b.get(it) }
            // Radii beyond 8 belong to a revision we don't speak.
            if (maxHops > 8) throw MeshUnsupportedException("maxHops")
            return MeshEnvelope(kind, hops, maxHops, expiresAt, nonce, hint, body)
        }

        @Throws(MeshFormatException::class)
        private fun decodeV2(bytes: ByteArray): MeshEnvelope {
            // Guards the fixed-index reads of bytes 1..5 below.
            if (bytes.size < V2_HEADER) throw MeshFormatException("short")
            val kind = bytes[1].toInt() and 0xFF
            val cls = bytes[2].toInt() and 0xFF
            val hops = bytes[3].toInt() and 0xFF
            val copies = bytes[4].toInt() and 0xFF
            val flags = bytes[5].toInt() and 0xFF
            // Classes this build doesn't speak are unsupported, not
            // malformed, same as whole versions.
            if (cls > 2) throw MeshUnsupportedException("class")
            // Reserved flag bits: a future revision's field we can't parse.
            if (flags and 0xFC != 0) throw MeshUnsupportedException("flags")
            val hasVaccine = flags and 1 != 0
            val hasStamp = flags and 2 != 0
            val optional = (if (hasVaccine) 32 else 0) + (if (hasStamp) 8 else 0)
            // Header and optional fields must all be present before reading.
            if (bytes.size < V2_HEADER + optional) throw MeshFormatException("short")
            // The view starts after the six single-byte fields and runs to the end of the array,
            // so remaining() below counts the bytes left from here.
            val b = ByteBuffer.wrap(bytes, 6, bytes.size - 6)
            val expiryUnits = b.int.toLong() and 0xFFFFFFFFL
            val nonce = ByteArray(16).also { b.get(it) }
            val hint = ByteArray(16).also { b.get(it) }
            val vaccine = if (hasVaccine) ByteArray(32).also { b.get(it) } else null
            val stamp = if (hasStamp) b.long else null
            val bodyLength = b.int
            if (bodyLength <= 0 || bodyLength > 16384 || bodyLength != b.remaining()) {
                throw MeshFormatException("length")
            }
            val body = ByteArray(bodyLength).also { b.get(it) }
            if (expiryUnits == 0L) throw MeshFormatException("expiry")
            // The largest tick count times 600000 is about 2.58e15 ms, far inside Long, so this
            // multiply cannot overflow.
            return MeshEnvelope(kind, hops, 64,
                expiryUnits * 600_000L, nonce, hint, body, version = 2,
                copies = copies, cls = cls, vaccine = vaccine, stamp = stamp)
        }

        // v1: 1+1+1+1 + 8 (expiry) + 16 + 16 + 4 (body length) = 48 bytes + body.
        const val HEADER = 48
        // v2: 1+1+1+1+1+1 + 4 (expiry) + 16 + 16 + 4 (body length) = 46 bytes
        // + optional fields + body.
        const val V2_HEADER = 46
    }
}
