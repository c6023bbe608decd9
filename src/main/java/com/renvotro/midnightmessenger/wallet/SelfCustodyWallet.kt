/*
 * Suspending wallet operations that report failure through Result. restore takes the recovery
 * words as CharArrays.
 */
package com.renvotro.midnightmessenger.wallet

interface SelfCustodyWallet {
    suspend fun create(): Result<PendingWalletBackup>

    suspend fun confirmOfflineBackup(challenge: BackupChallenge): Result<WalletSummary>

    suspend fun lock()

    suspend fun restore(words: List<CharArray>): Result<WalletSummary>
}
