package com.renvotro.midnightmessenger.wallet

/**
 * Hands out the opened wallet's receiving address while the reviewed selection is unchanged and
 * the unlock is less than a minute old.
 */
class CardanoReceiveSession internal constructor(
    private val store: CardanoVaultStore,
    private val selected: CardanoVaultIndex,
    private val identity: CardanoLocalIdentity,
    private val started: Long,
) : AutoCloseable {
    @Volatile private var closed = false

    fun address(now: Long, allowed: () -> Boolean): String {
        check(!closed && allowed() && now - started in 0..60_000) { "Receiving address unavailable" }
        check(store.isSelected(selected) && identity.belongsTo(selected)) { "Wallet selection changed" }
        val address = identity.initialAddresses().first()
        require(WalletAddresses.valid("USDCx", address))
        check(!closed && allowed()) { "Receiving address unavailable" }
        return address
    }

    override fun close() {
        closed = true
    }

    override fun toString(): String = "CardanoReceiveSession(redacted)"
}
