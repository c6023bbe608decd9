/*
 * Suspending access to pending proof requests, receipts and declines, each wrapped in Result.
 */
package com.renvotro.midnightmessenger.proofs

interface ProofRequestRepository {
    suspend fun pending(): Result<List<ProofRequestInboxItem>>
    suspend fun receipts(): Result<List<ProofReceiptHistoryItem>>
    suspend fun decline(requestId: String): Result<Unit>
}
