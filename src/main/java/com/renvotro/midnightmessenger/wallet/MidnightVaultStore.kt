/*
 * Keeps Midnight wallet vaults in a CardanoVaultStore rooted at a subfolder named by
 * network.namespace, so each network's vaults stay apart. Reads and saves pass straight to that
 * store, and key builds an alias for an id under the network's domain.
 */
package com.renvotro.midnightmessenger.wallet

import android.content.Context
import java.io.File
import java.util.UUID

internal class MidnightVaultStore private constructor(
    private val delegate: CardanoVaultStore,
    val network: MidnightVaultNetwork,
) : MidnightSelectedVault {
    /**
     * Roots the store under noBackupFilesDir, which Android leaves out of automatic backups.
     */
    constructor(
        context: Context,
        network: MidnightVaultNetwork,
    ) : this(CardanoVaultStore(File(context.noBackupFilesDir, network.namespace)), network)

    internal constructor(
        isolatedRoot: File,
        network: MidnightVaultNetwork,
    ) : this(CardanoVaultStore(File(isolatedRoot, network.namespace)), network)

    fun snapshot(): CardanoVaultIndex = delegate.snapshot()

    fun save(reviewed: CardanoVaultIndex, id: String, encrypted: ByteArray, recovery: Boolean) {
        delegate.save(reviewed, id, encrypted, recovery)
    }

    override fun readSelected(reviewed: CardanoVaultIndex): ByteArray = delegate.readSelected(reviewed)

    override fun isSelected(reviewed: CardanoVaultIndex): Boolean = delegate.isSelected(reviewed)

    fun key(id: String): WalletVaultKey =
        WalletVaultKey(keyAlias(network, id), network.domain)

    internal companion object {
        // Only ids in canonical UUID form are accepted.
        fun keyAlias(network: MidnightVaultNetwork, id: String): String {
            // An uppercase id parses but prints back in lowercase, so the comparison fails. An
            // unparseable id throws inside runCatching, which yields false, and require then
            // throws IllegalArgumentException.
            require(runCatching { UUID.fromString(id).toString() == id }.getOrDefault(false))
            return "midnight_select_midnight_" +
                "${network.name.lowercase()}_bip39_v1_$id"
        }
    }
}
