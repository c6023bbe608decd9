/*
 * Wraps the store's wallet creation so that any thrown exception becomes a failed Result.
 */
package com.renvotro.midnightmessenger.wallet

internal suspend fun createWalletResult(activity: MidnightTestWalletActivity): Result<Unit> =
    runCatching {
        activity.store.create()
    }
