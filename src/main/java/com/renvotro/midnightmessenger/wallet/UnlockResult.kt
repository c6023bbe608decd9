/*
 * Closed set of unlock outcomes: unlocked, cancelled, retry after some seconds, or failed with a
 * reason.
 */
package com.renvotro.midnightmessenger.wallet

sealed interface UnlockResult {
    data object Unlocked : UnlockResult
    data object Cancelled : UnlockResult
    data class RetryAfter(val seconds: Int) : UnlockResult
    data class Failed(val reason: String) : UnlockResult
}
