/*
 * Suspending contract to preview, prove and verify a selective claim; each call hands back its
 * outcome wrapped in a Result.
 */
package com.renvotro.midnightmessenger.proofs

interface SelectiveClaimService {
    suspend fun preview(request: SelectiveClaimRequest): Result<SelectiveClaimPreview>
    /**
     * Returns the proof as raw bytes, the same form that verify takes in.
     */
    suspend fun prove(
        request: SelectiveClaimRequest,
        explicitConsent: Boolean
    ): Result<ByteArray>

    suspend fun verify(
        proof: ByteArray,
        request: SelectiveClaimRequest
    ): Result<Boolean>
}
