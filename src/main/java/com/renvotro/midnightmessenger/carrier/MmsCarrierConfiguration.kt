/*
 * Carrier MMS settings; the proxy and the user-agent profile URL may be null.
 */
package com.renvotro.midnightmessenger.carrier

data class MmsCarrierConfiguration(
    val mmscUrl: String,
    val proxy: String?,
    val port: Int,
    val maximumMessageBytes: Int,
    val userAgentProfileUrl: String?
)
