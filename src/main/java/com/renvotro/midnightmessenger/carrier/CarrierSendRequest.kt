/*
 * Input for route selection: the recipient addresses and whether media is attached.
 */
package com.renvotro.midnightmessenger.carrier

data class CarrierSendRequest(
    val recipients: List<String>,
    val hasMedia: Boolean,
)
