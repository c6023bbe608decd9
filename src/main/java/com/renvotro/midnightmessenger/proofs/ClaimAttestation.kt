/*
 * Lists the three ways a claim can be attested.
 */
package com.renvotro.midnightmessenger.proofs

enum class ClaimAttestation {
    SELF_ATTESTED,
    ORGANIZATION_VERIFIED,
    CERTIFIED_PROVIDER
}
