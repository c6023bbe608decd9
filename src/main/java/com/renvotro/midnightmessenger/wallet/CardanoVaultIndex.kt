package com.renvotro.midnightmessenger.wallet

/** Selected UUID and a digest; this type deliberately has no wallet secret reference fields. */
data class CardanoVaultIndex(
    val revision: String,
    val id: String?,
    val damaged: Boolean,
) {
    /**
     * Keeps the revision and id out of logs.
     */
    override fun toString() = "CardanoVaultIndex(redacted)"
}
