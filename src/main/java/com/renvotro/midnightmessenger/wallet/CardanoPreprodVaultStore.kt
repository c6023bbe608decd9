/*
 * Wraps a CardanoVaultStore rooted in a fixed preprod subdirectory and forwards each call to it
 * unchanged. Its only own logic builds preprod-scoped key handles. The index from snapshot is the
 * type that save, readSelected and isSelected take as reviewed.
 */
package com.renvotro.midnightmessenger.wallet

import android.content.Context
import java.io.File
import java.util.UUID

class CardanoPreprodVaultStore private constructor(
    private val delegate: CardanoVaultStore,
) {
    /**
     * noBackupFilesDir is excluded from Android auto backup.
     */
    constructor(context: Context) : this(
        CardanoVaultStore(File(context.noBackupFilesDir, "standalone-cardano-preprod-v1")),
    )

    internal constructor(isolatedRoot: File) : this(CardanoVaultStore(File(isolatedRoot, "standalone-cardano-preprod-v1")))
    fun snapshot(): CardanoVaultIndex = delegate.snapshot()
    fun save(reviewed: CardanoVaultIndex, id: String, encrypted: ByteArray, recovery: Boolean) {
        delegate.save(reviewed, id, encrypted, recovery)
    }

    fun readSelected(reviewed: CardanoVaultIndex): ByteArray = delegate.readSelected(reviewed)
    fun isSelected(reviewed: CardanoVaultIndex): Boolean = delegate.isSelected(reviewed)
    /**
     * Throws IllegalArgumentException through keyAlias for a non-canonical id.
     */
    fun key(id: String) = WalletVaultKey(keyAlias(id), WalletVaultDomain.CARDANO_PREPROD)

    /**
     * An uppercase UUID fails the round-trip check because UUID.toString renders lowercase, and
     * runCatching turns parse errors into false.
     */
    companion object {
        // Only ids in canonical UUID form are accepted as key aliases.
        internal fun keyAlias(id: String) = "midnight_select_cardano_preprod_$id".also { require(runCatching { UUID.fromString(id).toString() == id }.getOrDefault(false)) }
    }
}
