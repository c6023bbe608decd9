/*
 * Fetches the seed bytes from the activity's store in a suspending call.
 */
package com.renvotro.midnightmessenger.wallet

suspend fun runCommandSeed(activity: MidnightTestWalletActivity): ByteArray = activity.store.seed()
