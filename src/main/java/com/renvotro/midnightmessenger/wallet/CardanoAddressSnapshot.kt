/*
 * Holds an address scan's totals in smallest units together with its address counts, and keeps
 * every value out of toString.
 */
package com.renvotro.midnightmessenger.wallet

import java.math.BigInteger

data class CardanoAddressSnapshot(
    val indexedAddresses: Int,
    val requestedAddresses: Int,
    val ada: BigInteger,
    val usdcx: BigInteger,
    val outputs: Int,
    val checkedAt: Long,
    val assets: Map<String, BigInteger>,
    val historyEmptyAddresses: Int = 0
) {
    /**
     * For 80 requested addresses, with 78 indexed and 2 history-empty, complete is false but
     * coverageComplete is true.
     */
    val complete: Boolean get() = indexedAddresses == requestedAddresses
    val coverageComplete: Boolean
        get() = indexedAddresses + historyEmptyAddresses == requestedAddresses

    override fun toString(): String = "CardanoAddressSnapshot(redacted)"
}
