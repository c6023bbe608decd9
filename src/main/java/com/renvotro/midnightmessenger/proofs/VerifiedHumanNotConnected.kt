/*
 * Proof service used when no issuer or proof contract is attached: status reads as not verified,
 * and proof creation and verification fail with an IllegalStateException.
 */
package com.renvotro.midnightmessenger.proofs

class VerifiedHumanNotConnected : VerifiedHumanProofService {
    private fun unavailable(): IllegalStateException = IllegalStateException("Proof contract and credential issuer not connected")
    override suspend fun credentialStatus(): VerifiedHumanStatus = VerifiedHumanStatus.NotVerified
    override suspend fun createProof(request: VerifiedHumanProofRequest): Result<VerifiedHumanDisclosure> = Result.failure(unavailable())
    override suspend fun verify(disclosure: VerifiedHumanDisclosure, expectedNonce: ByteArray): Result<Boolean> = Result.failure(unavailable())
    /**
     * Succeeds without doing anything, since this class holds no credential.
     */
    override suspend fun deleteCredential(): Result<Unit> = Result.success(Unit)
}
