/*
 * Pure checks guarding a shielded payment: parsing a decimal amount into base units, gating review
 * on network, sync and registry membership, and validating a fee quote.
 */
package com.renvotro.midnightmessenger.wallet

import java.math.BigInteger
import java.time.Duration
import java.time.Instant

object ShieldedPaymentPolicy {
    fun baseUnits(input: String, decimals: Int): BigInteger {
        require(decimals in 0..18)
        require(input.length in 1..100)
        require(input.matches(Regex("(0|[1-9][0-9]*)(\\.[0-9]+)?")))
        val parts = input.split('.')
        val fraction = if (parts.size > 1) parts[1] else ""
        require(fraction.length <= decimals)
        // Whole part scaled by 10^decimals plus right-padded fraction; "1.5" with 6 decimals gives
        // 1000000 + 500000 = 1500000.
        val value = BigInteger(parts[0])
            .multiply(BigInteger.TEN.pow(decimals))
            .add(BigInteger(fraction.padEnd(decimals, '0').ifEmpty { "0" }))
        // Rejects zero amounts like "0.0" and any value of 2^64 or more.
        require(value.signum() > 0 && value.bitLength() <= 64)
        return value
    }

    /**
     * Registry lookup uses data-class equality, so every field must match a registry entry.
     */
    fun mayReview(
        asset: ShieldedAssetIdentity,
        activeNetwork: String,
        issuerVerifiedRegistry: Set<ShieldedAssetIdentity>,
        walletSynced: Boolean,
    ) = walletSynced && asset.network == activeNetwork && issuerVerifiedRegistry.contains(asset)

    // A fee quote is usable only if it is affordable, currently valid and spans at most two minutes.
    fun feeReady(
        availableSpeck: BigInteger,
        quotedSpeck: BigInteger,
        observedAt: Instant,
        expiresAt: Instant,
        now: Instant,
    ) = availableSpeck.signum() >= 0 &&
        quotedSpeck.signum() > 0 &&
        availableSpeck >= quotedSpeck &&
        !observedAt.isAfter(now) &&
        expiresAt.isAfter(now) &&
        expiresAt.isAfter(observedAt) &&
        Duration.between(observedAt, expiresAt) <= Duration.ofSeconds(120)
}
