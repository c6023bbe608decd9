/*
 * Holds an address snapshot with receiving and change key counts, and toString prints only a
 * redacted string.
 */
package com.renvotro.midnightmessenger.wallet

class CardanoPreprodDiscoveryResult internal constructor(
    val snapshot: CardanoAddressSnapshot,
    val receivingKeys: Int,
    val changeKeys: Int
) {
    override fun toString(): String = "CardanoPreprodDiscoveryResult(redacted)"
}
