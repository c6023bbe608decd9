package com.renvotro.midnightmessenger.signalpilot.mesh

import java.nio.ByteBuffer
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Mesh wire constants and the small pure functions used on the mesh wire (nonce / hint /
 * stable id / copy quota / TTL / vaccines / proof-of-work stamps).
 */
object MeshWire {
    /** v1 = the original frames. v2 = the second frame version. */
    const val VERSION = 1
    const val VERSION_V2 = 2
    const val MAX_VERSION = 2
    const val ID_BYTES = 16
    const val NONCE_BYTES = 16
    const val HINT_BYTES = 16
    const val EPHEMERAL_BYTES = 8

    /** Capability bits. */
    const val CAP_VACCINE = 1
    /**
     * Capability values are single bits so they can be combined into one mask.
     */
    const val CAP_OFFER = 2
    const val CAP_WIFI_DIRECT = 4

    /** Frame type codes. */
    const val FRAME_HELLO = 1
    /**
     * Frame codes are wire values; renumbering breaks interop with other nodes.
     */
    const val FRAME_INVENTORY = 2
    const val FRAME_WANT = 3
    const val FRAME_ENVELOPE = 4
    const val FRAME_VACCINE = 5
    const val FRAME_OFFER = 6
    const val FRAME_PRESSURE = 7

    /** Largest envelope body a node accepts. */
    const val MAX_BODY = 16 * 1024

    /** Largest frame: a full body plus framing overhead. */
    const val MAX_FRAME = 16 * 1024 + 256

    const val MAX_IDS_PER_FRAME = 256
    const val MAX_VACCINES_PER_FRAME = 64
    const val MAX_OFFER_ENTRIES = 256
    const val MAX_OFFER_ENTRIES_BLE = 64
    const val MAX_COPIES = 64

    /** Envelope kinds. */
    const val KIND_SIGNAL_MESSAGE = 1
    const val KIND_SEALED_SENDER = 2
    const val KIND_BLOB_CHUNK = 3

    /** Default hop limit for locally originated envelopes. */
    const val DEFAULT_MAX_HOPS = 7

    /** Ceiling for the relay hop field a version-2 sender puts on an envelope. */
    const val MAX_HOPS_LIMIT = 8

    /** Caps on a want/offer Bloom filter's byte length and hash count. */
    const val MAX_BLOOM_BYTES = 2048
    const val MAX_BLOOM_HASHES = 16

    /** TTL classes. */
    const val DEFAULT_LIFETIME_MS: Long = 24 * 60 * 60 * 1000L
    const val MAX_LIFETIME_MS: Long = 30 * 24 * 60 * 60 * 1000L
    const val PROTEST_LIFETIME_MS: Long = 12 * 60 * 60 * 1000L
    const val PROTEST_LONG_LIFETIME_MS: Long = 24 * 60 * 60 * 1000L

    /** v2 envelope flag bits. */
    const val FLAG_VACCINE = 1
    const val FLAG_STAMP = 2

    /** Wire class codes. */
    const val CLASS_CONTROL = 0
    const val CLASS_TEXT = 1
    const val CLASS_MEDIA = 2

    /** Width of a vaccine hash (full SHA-256). */
    const val VACCINE_HASH_BYTES = 32
    /** Width of a vaccine secret; the mesh only matches its hash ([vaccineHash]). */
    const val VACCINE_SECRET_BYTES = 16

    /** Copy quota by density bucket: 0 = alone, 1 = normal, 2 = dense. */
    val COPIES_BY_DENSITY = intArrayOf(16, 32, 64)

    /**
     * Distinct labels make nonce, hint and id hashes of the same input unrelated; changing one
     * breaks agreement with other nodes.
     */
    private val NONCE_LABEL = "midnight-select/mesh-nonce/v1".toByteArray()
    private val HINT_LABEL = "midnight-select/mesh-hint/v1".toByteArray()
    private val ID_LABEL = "midnight-select/mesh-id/v1".toByteArray()
    // Separate label for the v2 id, which also covers the class byte and the vaccine hash.
    private val ID_LABEL_V2 = "carriermsg/mesh-id/v2".toByteArray()
    private val VACCINE_LABEL = "carriermsg/mesh-vaccine/v2".toByteArray()
    private val VACCINE_SECRET_LABEL = "carriermsg/mesh-vaccine-r/v2".toByteArray()

    /** Domain label for proof-of-work stamps. */
    private val POW_LABEL = "carriermsg/mesh-pow/v2".toByteArray()

    /** 10-minute expiry units for the coarse v2 expiry; rounded up so a message never expires early. */
    const val EXPIRY_UNIT_MS: Long = 10 * 60 * 1000L

    /** Upper bound on the hop count accepted from the wire. */
    const val HOP_CEILING = 64

    /** Hop count up to which [hopBucket] reports "near". */
    const val START_HOP_MAX = 16

    private val HEX = "0123456789abcdef".toCharArray()
    const val DENSITY_ALONE = 0
    const val DENSITY_NORMAL = 1
    const val DENSITY_DENSE = 2

    /**
     * Out-of-range densities are clamped, so -1 yields 16 copies and 5 yields 64.
     */
    fun copiesFor(density: Int): Int =
        COPIES_BY_DENSITY[density.coerceIn(DENSITY_ALONE, DENSITY_DENSE)]

    /**
     * Parts are hashed back to back with no length prefixes; a fresh digest per call means callers
     * share no state.
     */
    fun sha256(vararg parts: ByteArray): ByteArray {
        val d = MessageDigest.getInstance("SHA-256")
        for (p in parts) d.update(p)
        return d.digest()
    }

    /** SHA256(label || body)[:16] — derived from the body, so equal everywhere. */
    fun nonceFor(body: ByteArray): ByteArray =
        sha256(NONCE_LABEL, body).copyOf(NONCE_BYTES)

    /**
     * Deterministic recipient hint: HMAC-SHA256 keyed by the recipient identity key over label and
     * nonce, truncated to [HINT_BYTES]. Stable for one (recipient, envelope).
     */
    fun hint(recipientIdentityKey: ByteArray, nonce: ByteArray): ByteArray {
        // The nonce must be exactly 16 bytes, so an envelope with a wrong-sized nonce throws
        // rather than mismatching.
        require(recipientIdentityKey.isNotEmpty() && nonce.size == NONCE_BYTES)
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(recipientIdentityKey, "HmacSHA256"))
        mac.update(HINT_LABEL)
        mac.update(nonce)
        return mac.doFinal().copyOf(HINT_BYTES)
    }

    /**
     * MessageDigest.isEqual does not stop at the first differing byte, so timing does not reveal
     * where hints differ.
     */
    fun hintMatches(identityKey: ByteArray, envelope: MeshEnvelope): Boolean =
        MessageDigest.isEqual(hint(identityKey, envelope.nonce), envelope.hint)

    /** v1 envelope id: SHA256 over label, kind, hop limit, expiry, nonce, hint and body, truncated to [ID_BYTES]. */
    internal fun idOf(
        kind: Int, maxHops: Int, expiresAt: Long, nonce: ByteArray, hint: ByteArray, body: ByteArray
    ): ByteArray = sha256(
        ID_LABEL, byteArrayOf(kind.toByte(), maxHops.toByte()),
        ByteBuffer.allocate(8).putLong(expiresAt).array(), nonce, hint, body
    ).copyOf(ID_BYTES)

    /** v2 envelope id: covers the class byte, a vaccine flag, the coarse expiry units and the vaccine hash.
     *  The hop budget is not covered. */
    internal fun idOfV2(
        kind: Int, cls: Int, expiryUnits: Long, nonce: ByteArray,
        hint: ByteArray, vaccine: ByteArray?, body: ByteArray
    ): ByteArray = sha256(
        ID_LABEL_V2, byteArrayOf(kind.toByte(), cls.toByte(), (if (vaccine != null) 1 else 0).toByte()),
        ByteBuffer.allocate(4).putInt(expiryUnits.toInt()).array(), nonce, hint,
        vaccine ?: ByteArray(0), body
    ).copyOf(ID_BYTES)

    /** Wall-clock expiry: the sender's hint (default one day after sending), capped at MAX_LIFETIME
     *  from both send time and now. */
    fun expiryFor(sentAt: Long, expiresAtHint: Long?, now: Long): Long {
        // Capping from both times keeps a future-dated sentAt from stretching expiry beyond 30
        // days after now.
        val ceiling = minOf(now + MAX_LIFETIME_MS, sentAt + MAX_LIFETIME_MS)
        // With no hint the message lives one day from sentAt; e.g. sentAt 0 gives 86,400,000.
        val wanted = expiresAtHint ?: (sentAt + DEFAULT_LIFETIME_MS)
        return minOf(wanted, ceiling)
    }

    /**
     * [expiryFor] under an optional lifetime cap [lifetimeCapMs]; the cap can only shorten the result.
     * Without it this equals [expiryFor].
     */
    fun expiryFor(sentAt: Long, expiresAtHint: Long?, now: Long, lifetimeCapMs: Long?): Long {
        // The cap only shortens; e.g. a 12-hour cap turns a one-day default into sentAt +
        // 43,200,000.
        if (lifetimeCapMs == null) return expiryFor(sentAt, expiresAtHint, now)
        return minOf(expiryFor(sentAt, expiresAtHint, now), sentAt + lifetimeCapMs)
    }

    /** Vaccine secret: SHA256(label || plaintext)[:16]. */
    fun vaccineSecret(plaintext: ByteArray): ByteArray =
        sha256(VACCINE_SECRET_LABEL, plaintext).copyOf(VACCINE_SECRET_BYTES)

    /** The matched form of a vaccine: SHA256(label || secret). */
    fun vaccineHash(secret: ByteArray): ByteArray = sha256(VACCINE_LABEL, secret)

    /** Did [secret] (exactly [VACCINE_SECRET_BYTES] long) produce [hash]? */
    fun vaccineMatches(secret: ByteArray, hash: ByteArray?): Boolean =
        hash != null && secret.size == VACCINE_SECRET_BYTES && MessageDigest.isEqual(vaccineHash(secret), hash)

    /** Coarse wire expiry: ceiling division into [EXPIRY_UNIT_MS] units. */
    fun coarseExpiryUnits(expiresAt: Long): Long = (expiresAt + EXPIRY_UNIT_MS - 1L) / EXPIRY_UNIT_MS

    const val STAMP_BYTES = 8
    /**
     * 17 bits means about 131,072 hashes on average per stamp.
     */
    const val DEFAULT_POW_DIFFICULTY = 17
    const val MAX_POW_DIFFICULTY = 24

    /** Proof-of-work: leading zero bits of SHA256(POW_LABEL || id || stamp as 8 bytes). */
    fun powBits(id: ByteArray, stamp: Long): Int {
        // ByteBuffer writes the stamp big-endian, so every node hashes the same 8 bytes for a
        // given stamp.
        val h = sha256(POW_LABEL, id, ByteBuffer.allocate(STAMP_BYTES).putLong(stamp).array())
        // Counting stops at the first nonzero byte; an all-zero hash would score 256.
        var bits = 0
        for (b in h) {
            val v = b.toInt() and 0xFF
            if (v == 0) { bits += Byte.SIZE_BITS; continue }
            // numberOfLeadingZeros counts over 32 bits, so 24 are subtracted to count within the
            // byte; e.g. 0x1F gives 27 - 24 = 3 bits.
            bits += Integer.numberOfLeadingZeros(v) - Int.SIZE_BITS + Byte.SIZE_BITS
            break
        }
        return bits
    }

    /**
     * A difficulty of zero or less accepts any stamp, even null; otherwise a null stamp always
     * fails.
     */
    fun powOk(id: ByteArray, stamp: Long?, difficulty: Int): Boolean =
        difficulty <= 0 || (stamp != null && powBits(id, stamp) >= difficulty)

    /** Brute-force a stamp meeting [difficulty] (difficulty 0 → free). Cost ≈ 2^difficulty hashes. */
    fun findStamp(id: ByteArray, difficulty: Int): Long {
        // Bounds difficulty to 0..24 because the loop has no other limit; each extra bit doubles
        // the expected work.
        require(difficulty in 0 until 25)
        var s = 0L
        while (powBits(id, s) < difficulty) s++
        return s
    }

    /** Coarse hop label: near up to [START_HOP_MAX], mid up to twice that, far beyond. */
    fun hopBucket(hops: Int): String = when {
        // 16 hops is near, 17 to 32 mid, 33 or more far.
        hops <= START_HOP_MAX -> "near"
        hops <= START_HOP_MAX * 2 -> "mid"
        else -> "far"
    }

    fun hex(bytes: ByteArray): String {
        val out = CharArray(bytes.size * 2)
        for (i in bytes.indices) {
            val v = bytes[i].toInt() and 0xFF
            out[i * 2] = HEX[v ushr 4]
            out[i * 2 + 1] = HEX[v and 0x0F]
        }
        return String(out)
    }

    /**
     * An odd trailing character is dropped; a non-hex pair throws NumberFormatException.
     */
    fun unhex(hex: String): ByteArray =
        ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    /** Density bucket from the number of distinct links: alone=0, normal=1, dense=2. */
    fun densityBucket(distinctLinkIds: Int): Int = when {
        // Five links is still alone; 6 through 30 is normal, 31 or more dense.
        distinctLinkIds < 6 -> DENSITY_ALONE
        distinctLinkIds <= 30 -> DENSITY_NORMAL
        else -> DENSITY_DENSE
    }

}
