/*
 * Records a linked account's optional asset unit strings at one observation time.
 */
package com.renvotro.midnightmessenger.wallet

data class LinkedAssetState(
    val network: String,
    val account: String,
    val observedAt: Long,
    val nightUnits: String? = null,
    val dustUnits: String? = null,
    val dustCapacityUnits: String? = null,
    val usdcxUnits: String? = null
) {
    /**
     * Redacted so logs omit the account and balances.
     */
    override fun toString(): String = "LinkedAssetState(redacted)"
}
