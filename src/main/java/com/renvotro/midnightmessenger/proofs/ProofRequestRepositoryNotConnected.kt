/*
 * Implements the repository so that every call returns Result.failure with an
 * IllegalStateException, giving callers an error instead of data.
 */
package com.renvotro.midnightmessenger.proofs

class ProofRequestRepositoryNotConnected : ProofRequestRepository {
    /**
     * A new exception is built on each call.
     */
    private fun unavailable(): IllegalStateException = IllegalStateException("Proof contract not connected")

    override suspend fun pending(): Result<List<ProofRequestInboxItem>> = Result.failure(unavailable())

    override suspend fun receipts(): Result<List<ProofReceiptHistoryItem>> = Result.failure(unavailable())

    override suspend fun decline(requestId: String): Result<Unit> = Result.failure(unavailable())
}
