/*
 * Decides whether a profile may be shown to a viewer, combining the owner's discovery preferences
 * with the proofs carried by the request.
 */
package com.renvotro.midnightmessenger.connections

object HybridDiscoveryPolicy {
    fun mayShowProfile(
        preferences: HybridDiscoveryPreferences,
        request: DiscoveryRequest
    ): Boolean {
        // Blocking, or a missing adult proof when verified adults are required, denies before any
        // invitation can allow.
        if (request.viewerBlocked || preferences.showToVerifiedAdultsOnly && !request.viewerProvesAdult) return false
        val browseAllowed = when (preferences.mode) {
            ProfileDiscoveryMode.BROWSABLE -> true
            ProfileDiscoveryMode.HYBRID -> true
            else -> false
        }
        val criteriaAllowed = when (preferences.mode) {
            ProfileDiscoveryMode.CRITERIA_ONLY -> true
            ProfileDiscoveryMode.HYBRID -> true
            else -> false
        }
        // A valid private invite allows regardless of mode, so a mode outside BROWSABLE,
        // CRITERIA_ONLY and HYBRID can only pass here.
        if (preferences.acceptPrivateInvitations && request.validPrivateInvite) return true
        // With default preferences, BROWSABLE plus a false criteria proof falls through to false.
        if (browseAllowed && (!preferences.requireCriteriaMatchBeforePreview || request.criteriaProofValid)) return true
        if (criteriaAllowed && request.criteriaProofValid) return true
        return false
    }
}
