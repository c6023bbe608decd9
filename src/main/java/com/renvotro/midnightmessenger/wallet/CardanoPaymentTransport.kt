/*
 * submit returns a string compared with the record hash; status returns JSON text parsed by
 * confirmations.
 */
package com.renvotro.midnightmessenger.wallet

import java.io.IOException

interface CardanoPaymentTransport : AutoCloseable {
    @Throws(IOException::class)
    fun submit(bytes: ByteArray, allowed: () -> Boolean): String

    fun status(hash: String, allowed: () -> Boolean): String
}
