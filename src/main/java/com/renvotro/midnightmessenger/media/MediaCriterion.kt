/*
 * Defines the closed set of conditions a viewer may be required to meet: human verification,
 * weight and height ranges, an age floor, and byte commitments for gender claims, personas and
 * groups.
 */
package com.renvotro.midnightmessenger.media

sealed interface MediaCriterion {
    data object VerifiedHuman : MediaCriterion
    /**
     * Holds both bounds as whole kilograms; nothing here enforces minimum ≤ maximum.
     */
    data class WeightRangeKg(val minimum: Int, val maximum: Int) : MediaCriterion
    data class HeightRangeCm(val minimum: Int, val maximum: Int) : MediaCriterion
    data class MinimumAge(val years: Int) : MediaCriterion
    data class GenderClaim(val claimCommitment: ByteArray) : MediaCriterion
    data class Persona(val personaCommitment: ByteArray) : MediaCriterion
    data class TrustedGroup(val groupCommitment: ByteArray) : MediaCriterion
}
