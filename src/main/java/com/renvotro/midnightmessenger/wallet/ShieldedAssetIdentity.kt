/*
 * Validated token identity; construction throws IllegalArgumentException for any field outside its
 * allowed form.
 */
package com.renvotro.midnightmessenger.wallet

data class ShieldedAssetIdentity(
    val network: String,
    val tokenId: String,
    val decimals: Int,
    val symbol: String,
) {
    init {
        require(network in setOf("preview", "preprod", "mainnet"))
        require(tokenId.matches(Regex("[a-f0-9]{64}")))
        require(decimals in 0..18)
        // Two to twelve characters: "DUST1" passes, "a" fails.
        require(symbol.matches(Regex("[A-Z][A-Z0-9]{1,11}")))
    }
}
