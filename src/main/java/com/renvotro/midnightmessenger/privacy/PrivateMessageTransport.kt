/*
 * Suspending transport that sets up a session with a recipient, then sends ciphertext.
 */
package com.renvotro.midnightmessenger.privacy

interface PrivateMessageTransport {
    suspend fun establishSession(recipient: String): Result<Unit>
    suspend fun sendCiphertext(recipient: String, ciphertext: ByteArray): Result<String>
}
