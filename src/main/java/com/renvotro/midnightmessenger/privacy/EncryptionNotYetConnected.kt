/*
 * Transport that rejects every call: both methods return a failed Result wrapping
 * IllegalStateException instead of throwing, so callers see the failure only through the Result.
 */
package com.renvotro.midnightmessenger.privacy

/** Non-shippable boundary used until an audited E2EE provider is selected. */
class EncryptionNotYetConnected : PrivateMessageTransport {
    override suspend fun establishSession(recipient: String): Result<Unit> =
        Result.failure(IllegalStateException("Audited E2EE provider not connected"))

    override suspend fun sendCiphertext(
        recipient: String,
        ciphertext: ByteArray
    ): Result<String> =
        Result.failure(IllegalStateException("Audited E2EE provider not connected"))
}
