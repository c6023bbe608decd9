/*
 * Describes who asks for a proof: name, verifier domain and verification flag.
 */
package com.renvotro.midnightmessenger.proofs

data class ProofRequester(
    val displayName: String,
    val verifierDomain: String,
    val organizationVerified: Boolean,
)
