/*
 * Contract for connecting, fetching a synchronized snapshot and disconnecting.
 */
package com.renvotro.midnightmessenger.wallet

interface MidnightWalletSdkPort {
    suspend fun connect(): Result<Unit>
    suspend fun synchronizedSnapshot(): Result<MidnightWalletSnapshot>
    suspend fun disconnect()
}
