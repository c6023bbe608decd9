/*
 * Declares the suspending operations an encryption provider must offer: set up a session, encrypt,
 * decrypt, rotate a session key and remove a device. Each one reports its outcome through a Result
 * value.
 */
package com.renvotro.midnightmessenger.privacy

/**
 * Boundary for an end-to-end encryption provider.
 */
internal interface AuditedE2eeProvider {
    val state: E2eeProviderState
    suspend fun establishSession(bundle: OneTimePrekeyBundle): Result<PrivateSessionDescriptor>
    suspend fun encrypt(sessionId: String, plaintext: ByteArray): Result<ByteArray>
    suspend fun decrypt(sessionId: String, ciphertext: ByteArray): Result<ByteArray>
    suspend fun rotateSessionKey(sessionId: String): Result<PrivateSessionDescriptor>
    suspend fun removeDevice(deviceId: String): Result<Unit>
}
