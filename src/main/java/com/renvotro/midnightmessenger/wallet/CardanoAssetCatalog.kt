/*
 * Lists the stablecoins shown by asset unit and reads their balances from a snapshot.
 */
package com.renvotro.midnightmessenger.wallet

import java.math.BigInteger

object CardanoAssetCatalog {
    val stablecoins = listOf(
        CardanoDisplayAsset("USDCx", CardanoAmounts.USDCX),
        CardanoDisplayAsset(
            "USDM",
            "c48cbb3d5e57ed56e276bc45f99ab39abe94e6cd7ac39fb402da47ad0014df105553444d",
        ),
        CardanoDisplayAsset(
            "USDA",
            "fe7c786ab321f41c654ef6c1af7b3250a613c24e4213e0425a7ae45655534441",
        ),
    )

    fun observed(snapshot: CardanoAddressSnapshot, asset: CardanoDisplayAsset): BigInteger? {
        // asset must be one of the listed stablecoins, else IllegalArgumentException.
        require(stablecoins.contains(asset))
        // Null means unknown: either coverage has gaps or no address was indexed. An absent unit
        // on full coverage counts as zero.
        if (!snapshot.coverageComplete || snapshot.indexedAddresses == 0) return null
        return snapshot.assets[asset.unit] ?: BigInteger.ZERO
    }
}
