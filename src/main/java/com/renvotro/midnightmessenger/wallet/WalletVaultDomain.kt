/*
 * Maps each vault domain to the associated data bound into the AES-GCM seal, so an envelope opens
 * only under the domain that sealed it.
 */
package com.renvotro.midnightmessenger.wallet

enum class WalletVaultDomain {
    CARDANO_LOCAL, CARDANO_PREPROD, MIDNIGHT_PREVIEW_BIP39_ENTROPY_V1, MIDNIGHT_PREPROD_BIP39_ENTROPY_V1;
    /**
     * Each read builds a fresh array, and CARDANO_LOCAL reuses the envelope's default domain
     * bytes.
     */
    val aad: ByteArray get() = when (this) {
        CARDANO_LOCAL -> WalletVaultEnvelope.domain
        CARDANO_PREPROD -> "MidnightSelect/CardanoPreprodVault/pending-backup/v1".toByteArray(Charsets.US_ASCII)
        MIDNIGHT_PREVIEW_BIP39_ENTROPY_V1 -> "MidnightSelect/MidnightPreview/BIP39Entropy/pending-backup/v1".toByteArray(Charsets.US_ASCII)
        MIDNIGHT_PREPROD_BIP39_ENTROPY_V1 -> "MidnightSelect/MidnightPreprod/BIP39Entropy/pending-backup/v1".toByteArray(Charsets.US_ASCII)
    }
}
