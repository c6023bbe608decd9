/*
 * Result of changing a request: either an updated inbox item or a rejection reason.
 */
package com.renvotro.midnightmessenger.proofs

sealed interface ProofRequestTransition {
    data class Updated(val item: ProofRequestInboxItem) : ProofRequestTransition
    data class Rejected(val reason: String) : ProofRequestTransition
}
