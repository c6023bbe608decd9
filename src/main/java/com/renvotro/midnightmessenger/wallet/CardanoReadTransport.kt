package com.renvotro.midnightmessenger.wallet

/**
 * A read-only Koios origin: sends one request for a path under the origin (with a JSON body for
 * POST reads, or none) and returns the response text while [allowed] still holds.
 */
interface CardanoReadTransport : AutoCloseable {
    fun request(path: String, body: ByteArray?, allowed: () -> Boolean): String

    override fun close()
}
