/*
 * One decoded SMS fragment, merged with its siblings by IncomingSmsPayloadFactory.
 */
package com.renvotro.midnightmessenger.carrier

internal data class IncomingSmsPart(
    val address: String,
    val body: String,
    val timestampMillis: Long,
)
