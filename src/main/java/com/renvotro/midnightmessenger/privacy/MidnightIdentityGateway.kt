/*
 * Asynchronous identity operations, each returning a Result so callers handle failure explicitly.
 */
package com.renvotro.midnightmessenger.privacy

interface MidnightIdentityGateway {
    suspend fun createPrivateIdentity(username: String): Result<String>
    suspend fun proveClaim(claim: SelectiveClaim): Result<ByteArray>
    suspend fun verifyClaim(proof: ByteArray): Result<Boolean>
}
