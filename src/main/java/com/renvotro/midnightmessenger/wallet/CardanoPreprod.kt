/*
 * Fixed settings for the Cardano preprod test network.
 */
package com.renvotro.midnightmessenger.wallet

import com.bloxbean.cardano.client.address.Address

object CardanoPreprod {
    const val storeNamespace = "standalone-cardano-preprod-v1"
    const val apiOrigin = "https://preprod.koios.rest/api/v1/"
    const val networkMagic = 1
    const val networkId = 0
    const val label = "Cardano Preprod · test funds"

    /**
     * True only for a valid testnet address whose payment part is a key hash; parse failures give
     * false instead of throwing.
     */
    fun keyAddress(address: String): Boolean =
        WalletAddresses.validCardanoTestnet(address) &&
            runCatching { Address(address).isPubKeyHashInPaymentPart() }
                .getOrDefault(false)
}
