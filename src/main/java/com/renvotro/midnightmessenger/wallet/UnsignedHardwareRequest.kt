/*
 * Holds one unsigned request: its id, network, a readable summary and canonical payload bytes.
 */
package com.renvotro.midnightmessenger.wallet

data class UnsignedHardwareRequest(
    val requestId: String,
    val network: WalletNetwork,
    val humanReadableSummary: String,
    val canonicalPayload: ByteArray,
)
