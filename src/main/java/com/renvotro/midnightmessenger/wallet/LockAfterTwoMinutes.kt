/*
 * Waits two minutes, then locks the wallet through the activity.
 */
package com.renvotro.midnightmessenger.wallet

import kotlinx.coroutines.delay

internal class LockAfterTwoMinutes(private val activity: CardanoWalletAccessActivity) {
    suspend operator fun invoke() {
        // If the coroutine is cancelled during this delay, lock is never called.
        delay(120_000)
        activity.lock("Wallet locked after two minutes.")
    }
}
