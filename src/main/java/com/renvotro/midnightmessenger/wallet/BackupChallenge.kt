/*
 * Pairs a backup session id with the word positions it asks for.
 */
package com.renvotro.midnightmessenger.wallet

data class BackupChallenge(
    val sessionId: String,
    val requestedWordIndexes: List<Int>,
)
