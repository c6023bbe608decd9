/*
 * Returns the store's creation time, or null when the store holds none.
 */
package com.renvotro.midnightmessenger.wallet

suspend fun runtimeCreatedAt(activity: MidnightTestWalletActivity): Long? = activity.store.createdAt()
