/*
 * Suspends for two minutes, then locks the test wallet with a message.
 */
package com.renvotro.midnightmessenger.wallet

import kotlinx.coroutines.delay

internal suspend fun CardanoPreprodWalletActivity.lockAfterDelay() {
    delay(120_000)
    lock("Test wallet locked.")
}
