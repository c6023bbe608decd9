/*
 * Bundles a shielded asset's identifier, labels, decimal balance, precision and display styling
 * together.
 */
package com.renvotro.midnightmessenger.wallet

import java.math.BigDecimal

data class ShieldedAsset private constructor(
    val id: ShieldedAssetId,
    val symbol: String,
    val displayName: String,
    val balance: BigDecimal,
    val decimals: Int,
    val visual: ShieldedAssetVisual
)
