/*
 * Reads the store's checkpoint first, then its seed, and returns both as a pair whose checkpoint
 * may be null.
 */
package com.renvotro.midnightmessenger.wallet

suspend fun runtimeCheckpointSeed(activity: MidnightTestWalletActivity): Pair<String?, ByteArray> =
    activity.store.checkpoint() to activity.store.seed()
