/*
 * The six states a proof request can be recorded in.
 */
package com.renvotro.midnightmessenger.proofs

enum class ProofRequestStatus {
    PENDING,
    APPROVED,
    DECLINED,
    EXPIRED,
    COMPLETED,
    FAILED,
}
