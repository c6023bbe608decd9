/*
 * Port that reports failure without throwing: connect and synchronizedSnapshot return a Result
 * holding an IllegalStateException, and disconnect does nothing.
 */
package com.renvotro.midnightmessenger.wallet

class MidnightWalletSdkUnavailable : MidnightWalletSdkPort {
    private fun unavailable(): IllegalStateException = IllegalStateException("Official Midnight Wallet SDK runtime unavailable")

    override suspend fun connect(): Result<Unit> = Result.failure(unavailable())

    override suspend fun synchronizedSnapshot(): Result<MidnightWalletSnapshot> = Result.failure(unavailable())

    override suspend fun disconnect() = Unit
}
