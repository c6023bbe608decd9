/*
 * create, restore and confirmOfflineBackup each return a failed Result carrying a fresh
 * IllegalStateException. lock completes without doing anything.
 */
package com.renvotro.midnightmessenger.wallet

import android.content.Context

/**
 * Fail-closed wallet: every operation fails until an official wallet SDK bridge is available.
 */
class WalletNotConnected(private val context: Context) : SelfCustodyWallet {
    /**
     * A new exception is built per call, so failures never share one instance.
     */
    private fun unavailable() = IllegalStateException(
        "Official wallet SDK bridge and independent security review required"
    )
    override suspend fun create(): Result<PendingWalletBackup> = Result.failure(unavailable())
    override suspend fun restore(words: List<CharArray>): Result<WalletSummary> =
        Result.failure(unavailable())
    override suspend fun confirmOfflineBackup(challenge: BackupChallenge): Result<WalletSummary> =
        Result.failure(unavailable())
    override suspend fun lock() = Unit
}
