/*
 * Immutable record of one wallet reading; the network, every balance and the update time are
 * nullable, so null stands for a value not yet known.
 */
package com.renvotro.midnightmessenger.wallet

import java.math.BigDecimal
import java.time.Instant

data class MidnightWalletSnapshot(
    val phase: MidnightConnectionPhase,
    val origin: WalletDataOrigin,
    val network: WalletNetwork?,
    val isSynced: Boolean,
    val nightAvailable: BigDecimal?,
    val nightRegistered: BigDecimal?,
    val dustAvailable: BigDecimal?,
    val dustCapacity: BigDecimal?,
    val dailyDustRegeneration: BigDecimal?,
    val updatedAt: Instant?,
    val statusDetail: String,
) {
    /**
     * Prints only the phase, so balances, network and detail text stay out of anything built from
     * toString.
     */
    override fun toString(): String = "MidnightWalletSnapshot(phase=$phase, redacted)"
    companion object {
        fun disconnected() = MidnightWalletSnapshot(MidnightConnectionPhase.NOT_CONNECTED, WalletDataOrigin.NONE, null, false, null, null, null, null, null, null, "Official Midnight Wallet SDK not connected")
    }
}
