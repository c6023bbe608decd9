/*
 * Holds a linked session's expiry, optional per-asset state and pending transfer; toString hides
 * all fields.
 */
package com.renvotro.midnightmessenger.wallet

data class LinkedWalletState(
    val sessionId: String,
    val expiresAt: Long,
    val midnight: LinkedAssetState?,
    val cardano: LinkedAssetState?,
    val request: LinkedTransfer?
) {
    override fun toString(): String = "LinkedWalletState(redacted)"
}
