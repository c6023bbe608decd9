/*
 * Holds counts plus days since the last review, though PrivacyDashboardPolicy.health ignores
 * activePersonas and blockedContacts.
 */
package com.renvotro.midnightmessenger.privacy

data class PrivacyDashboardSnapshot(
    val activePersonas: Int,
    val trustedDevices: Int,
    val activeLocationShares: Int,
    val activeMediaGrants: Int,
    val pendingProofRequests: Int,
    val blockedContacts: Int,
    val lastSecurityReviewDaysAgo: Int,
)
