/*
 * Sealed set of claim kinds a verifier may ask for; each variant adds its own parameter to the
 * shared domain and nonce.
 */
package com.renvotro.midnightmessenger.proofs

sealed interface SelectiveClaimRequest {
    val verifierDomain: String
    val nonce: ByteArray

    /**
     * Data-class equality compares the ByteArray nonce by reference, not by its content.
     */
    data class MinimumAge(val years: Int, override val verifierDomain: String, override val nonce: ByteArray) : SelectiveClaimRequest
    data class Height(
        val predicate: MeasurementPredicate,
        override val verifierDomain: String,
        override val nonce: ByteArray,
    ) : SelectiveClaimRequest
    data class Weight(
        val predicate: MeasurementPredicate,
        override val verifierDomain: String,
        override val nonce: ByteArray,
    ) : SelectiveClaimRequest
    data class Gender(val requestedClaim: GenderClaim, override val verifierDomain: String, override val nonce: ByteArray) : SelectiveClaimRequest
}
