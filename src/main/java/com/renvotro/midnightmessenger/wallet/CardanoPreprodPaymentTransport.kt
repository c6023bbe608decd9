/*
 * Submits signed transaction bytes or queries status by hash, both gated by `allowed`.
 */
package com.renvotro.midnightmessenger.wallet

interface CardanoPreprodPaymentTransport : AutoCloseable {
    fun status(hash: String, allowed: () -> Boolean): String
    fun submit(bytes: ByteArray, allowed: () -> Boolean): String
}
