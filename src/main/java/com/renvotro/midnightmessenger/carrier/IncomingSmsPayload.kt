/*
 * A complete incoming message after all of its fragments are joined, returned by persistence.
 */
package com.renvotro.midnightmessenger.carrier

data class IncomingSmsPayload(
    val address: String,
    val body: String,
    val timestampMillis: Long,
)
