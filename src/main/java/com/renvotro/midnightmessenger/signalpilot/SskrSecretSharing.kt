package com.renvotro.midnightmessenger.signalpilot

import java.security.SecureRandom

/**
 * The seed-split scheme: SSKR (Sharded Secret Key Reconstruction) with a single group, so any
 * `threshold` of the `count` pieces rebuild the secret.
 *
 * Pieces are self-describing: the piece INDEX the interface hands you is the member index stored
 * in the shard plus one. Pieces from different splits can't be combined; every piece's identifier
 * and threshold byte are checked against the first.
 *
 * Secrets are 16..32 bytes of even length. The metadata is a fixed 5 bytes ahead of the share
 * value. The arithmetic lives in [SskrNative]; this class is the framing plus the random pool the
 * splitter is given.
 */
object SskrSecretSharing : SecretSharing {
    override val schemeId = "sskr"
    override val schemeVersion = 1

    const val MAX_COUNT = 16
    const val METADATA_BYTES = 5

    /** Entropy handed to the native splitter for each split. */
    private const val RANDOM_POOL_BYTES = 1024

    private val random = SecureRandom()

    /**
     * Accepts 16, 18, 20 and so on up to 32; an odd length such as 17 is rejected.
     */
    fun validSecretLength(n: Int): Boolean = n in 16..32 && n % 2 == 0

    override fun split(secret: ByteArray, threshold: Int, count: Int): List<SecretShare> {
        require(validSecretLength(secret.size)) { "SSKR needs a 16..32-byte secret of even length" }
        require(count in 2..MAX_COUNT && threshold in 2..count) {
            "SSKR needs 2 <= threshold <= count <= $MAX_COUNT"
        }
        val randomPool = ByteArray(RANDOM_POOL_BYTES).also { random.nextBytes(it) }
        var blob: ByteArray? = null
        try {
            blob = SskrNative.generate(secret, threshold, count, randomPool)
            // each piece is one fixed-width shard, laid out back to back
            val shardLen = secret.size + METADATA_BYTES
            // Each shard is the secret plus 5 metadata bytes, so a 16-byte secret split 3 ways
            // gives 21-byte shards and a 63-byte blob.
            if (blob.size != count * shardLen) {
                error("SSKR returned an unexpected length")
            }
            val shares = List(count) { member ->
                val bytes = blob.copyOfRange(member * shardLen, (member + 1) * shardLen)
                SecretShare(memberIndex(bytes) + 1, bytes)
            }
            // assert the member indexes rather than trust them
            check(shares.map { it.index } == (1..count).toList()) {
                "SSKR returned unexpected member indexes"
            }
            return shares
        } finally {
            // Both buffers are cleared on every exit, including errors; the shares keep their own
            // copies made by copyOfRange.
            randomPool.fill(0)
            blob?.fill(0)
        }
    }

    override fun combine(shares: List<SecretShare>): ByteArray {
        require(shares.isNotEmpty() && shares.size <= MAX_COUNT) { "Need 1..$MAX_COUNT pieces" }
        val shardLen = shares.first().bytes.size
        require(shares.all { it.bytes.size == shardLen }) { "Pieces have the wrong size" }
        // Valid shard lengths are therefore odd, from 21 to 37 bytes.
        require(validSecretLength(shardLen - METADATA_BYTES)) { "Pieces have the wrong size" }

        val first = shares.first().bytes
        for (share in shares) {
            val s = share.bytes
            // single group: byte 2 is zero and the high nibble of byte 3 is zero
            require(s[2].toInt() == 0 && (s[3].toInt() and 0xF0) == 0) {
                "Not a single-group SSKR piece"
            }
            // same split? the id and the threshold byte must agree with the first piece
            require(s[0] == first[0] && s[1] == first[1] && s[3] == first[3]) {
                "Pieces come from different splits"
            }
            // Because each index is tied to its content here, the set check below also catches the
            // same member supplied twice.
            require(share.index == memberIndex(s) + 1) { "Piece index doesn't match its contents" }
        }
        require(shares.map { it.index }.toSet().size == shares.size) { "Duplicate piece" }
        // The threshold is stored minus one in the low nibble of byte 3, so a nibble of 2 means 3
        // pieces are needed.
        val needed = (first[3].toInt() and 0x0F) + 1
        require(shares.size >= needed) { "Need at least $needed pieces" }

        return SskrNative.combine(shares.map { it.bytes }.toTypedArray())
    }

    /** The member index is the low nibble of the shard's fifth byte, counted from zero. */
    private fun memberIndex(shard: ByteArray): Int = shard[4].toInt() and 0x0F
}
