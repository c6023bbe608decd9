/*
 * Holds a transfer's amount, fee, change, witness count and signed size, with a private copy of
 * its unsigned bytes that is handed out only as fresh copies.
 */
package com.renvotro.midnightmessenger.wallet

import java.math.BigInteger

class CardanoPreprodAccountReview internal constructor(
    unsigned: ByteArray,
    val amount: BigInteger,
    val fee: BigInteger,
    val changeAda: BigInteger,
    val witnessCount: Int,
    val signedBytes: Int,
    private val checkedAt: Long,
) {
    private val encoded = unsigned.copyOf()
    fun unsignedBytes(): ByteArray = encoded.copyOf()
    /**
     * Current only from checkedAt to 120000 ms later: with checkedAt 1000, now 121000 passes,
     * while 121001 or 999 fail.
     */
    fun current(now: Long): Boolean = now >= checkedAt && now - checkedAt <= 120_000L
    override fun toString() = "CardanoPreprodAccountReview(redacted)"
}
