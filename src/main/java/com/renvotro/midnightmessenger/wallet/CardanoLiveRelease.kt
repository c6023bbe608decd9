package com.renvotro.midnightmessenger.wallet

/**
 * A compile-time switch for live release, set to false here.
 */
object CardanoLiveRelease {
    const val enabled = false
}
