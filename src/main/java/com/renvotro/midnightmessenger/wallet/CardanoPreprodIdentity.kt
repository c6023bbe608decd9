/*
 * Wraps a CardanoLocalIdentity and exposes only preprod address derivation, vault and backup
 * matching, and close. Its string form is a constant, so the wrapped identity is not printed.
 */
package com.renvotro.midnightmessenger.wallet

class CardanoPreprodIdentity(private val public: CardanoLocalIdentity) : AutoCloseable {
    fun initialAddresses(): List<String> = public.initialPreprodAddresses()

    fun discoveryAddresses(role: Int, start: Int, count: Int): List<String> =
        public.preprodDiscoveryAddresses(role, start, count)

    fun belongsTo(selected: CardanoVaultIndex): Boolean = public.belongsTo(selected)

    fun matchesBackup(words: List<CharArray>): Boolean = public.matchesBackup(words)

    override fun close() = public.close()

    override fun toString(): String = "CardanoPreprodIdentity(redacted)"
}
