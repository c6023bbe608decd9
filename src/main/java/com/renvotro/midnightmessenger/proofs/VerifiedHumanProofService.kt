/*
 * Contract for reading credential status, creating a proof, checking a disclosure against the
 * nonce the verifier expects, and deleting the credential.
 */
package com.renvotro.midnightmessenger.proofs

interface VerifiedHumanProofService {
    suspend fun credentialStatus(): VerifiedHumanStatus
    suspend fun createProof(request: VerifiedHumanProofRequest): Result<VerifiedHumanDisclosure>
    suspend fun verify(disclosure: VerifiedHumanDisclosure, expectedNonce: ByteArray): Result<Boolean>
    suspend fun deleteCredential(): Result<Unit>
}
