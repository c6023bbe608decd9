/*
 * Pairs each vault network with a namespace string and the WalletVaultDomain for its BIP39
 * entropy.
 */
package com.renvotro.midnightmessenger.wallet

enum class MidnightVaultNetwork(val namespace: String, val domain: WalletVaultDomain) {
    PREVIEW("standalone-midnight-preview-bip39-v1", WalletVaultDomain.MIDNIGHT_PREVIEW_BIP39_ENTROPY_V1),
    PREPROD("standalone-midnight-preprod-bip39-v1", WalletVaultDomain.MIDNIGHT_PREPROD_BIP39_ENTROPY_V1),
}
