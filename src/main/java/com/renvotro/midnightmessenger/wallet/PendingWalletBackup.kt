/*
 * Groups a backup session id, its words as character arrays, and a challenge.
 */
package com.renvotro.midnightmessenger.wallet

data class PendingWalletBackup(
    val sessionId: String,
    val words: List<CharArray>,
    val challenge: BackupChallenge
)
