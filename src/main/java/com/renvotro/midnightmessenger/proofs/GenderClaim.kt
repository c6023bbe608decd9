/*
 * Pairs a user-chosen gender label with its backing attestation.
 */
package com.renvotro.midnightmessenger.proofs

data class GenderClaim(
    val userSelectedLabel: String,
    val attestation: ClaimAttestation,
)
