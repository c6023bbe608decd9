/*
 * Enumerates why a proof may be requested, from optional to required.
 */
package com.renvotro.midnightmessenger.proofs

enum class ProofPurpose {
    OPTIONAL_PERSONAL,
    COMMUNITY_ACCESS,
    ORGANIZATION_REQUIRED,
    SAFETY_REQUIRED,
}
