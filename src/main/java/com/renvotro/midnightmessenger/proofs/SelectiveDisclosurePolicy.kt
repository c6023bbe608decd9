/*
 * Stateless yes/no rules for proof consent, allowed age thresholds and measurement predicates.
 */
package com.renvotro.midnightmessenger.proofs

object SelectiveDisclosurePolicy {
    fun canCreateProof(
        explicitConsent: Boolean
    ): Boolean = explicitConsent

    /**
     * Only 13, 16, 18 or 21 pass; 17 gives false.
     */
    fun validAgeThreshold(years: Int): Boolean =
        years in setOf(13, 16, 18, 21)

    fun preferredMeasurement(predicate: MeasurementPredicate): Boolean =
        predicate !is MeasurementPredicate.Exact
}
