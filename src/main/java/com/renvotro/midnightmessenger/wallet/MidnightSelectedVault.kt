/*
 * Lets callers check and read the vault selected for a reviewed index.
 */
package com.renvotro.midnightmessenger.wallet

interface MidnightSelectedVault {
    fun isSelected(reviewed: CardanoVaultIndex): Boolean

    fun readSelected(reviewed: CardanoVaultIndex): ByteArray?
}
