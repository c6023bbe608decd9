/*
 * Joins the fragments of one multipart SMS into a single payload and rejects empty input or mixed
 * senders; bodies are concatenated in list order.
 */
package com.renvotro.midnightmessenger.carrier

internal object IncomingSmsPayloadFactory {
    fun combine(parts: List<IncomingSmsPart>): IncomingSmsPayload {
        require(parts.isNotEmpty()) { "SMS broadcast contained no message parts" }
        val address = parts.first().address
        require(address.isNotBlank() && parts.all { it.address == address }) {
            "SMS parts must share one sender"
        }
        return IncomingSmsPayload(
            address = address,
            body = parts.joinToString(separator = "") { it.body },
            timestampMillis = parts.minOf { it.timestampMillis },
        )
    }
}
