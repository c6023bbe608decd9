/*
 * Pairs a snapshot with receivingKeys and changeKeys counts, redacted from toString.
 */
package com.renvotro.midnightmessenger.wallet

class CardanoDiscoveryResult(
    val snapshot: CardanoAddressSnapshot,
    val receivingKeys: Int,
    val changeKeys: Int
) { override fun toString(): String = "CardanoDiscoveryResult(redacted)" }
