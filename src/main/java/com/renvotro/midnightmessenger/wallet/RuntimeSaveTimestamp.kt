/*
 * Stamps the activity's lastSaved field with the current wall-clock time in milliseconds.
 */
package com.renvotro.midnightmessenger.wallet

suspend fun runtimeSaveTimestamp(activity: MidnightTestWalletActivity) {
    activity.lastSaved = System.currentTimeMillis()
}
