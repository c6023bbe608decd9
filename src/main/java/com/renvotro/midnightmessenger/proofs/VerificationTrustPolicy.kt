/*
 * Assurance satisfies a requirement when its rank equals or exceeds the required rank.
 */
package com.renvotro.midnightmessenger.proofs

object VerificationTrustPolicy {
    fun satisfies(
        actual: AssuranceLevel,
        required: AssuranceLevel
    ): Boolean =
        actual.rank >= required.rank
}
