/*
 * Owner's discovery mode plus three switches, all on by default, read by HybridDiscoveryPolicy.
 */
package com.renvotro.midnightmessenger.connections

data class HybridDiscoveryPreferences(
    val mode: ProfileDiscoveryMode,
    val showToVerifiedAdultsOnly: Boolean = true,
    val requireCriteriaMatchBeforePreview: Boolean = true,
    val acceptPrivateInvitations: Boolean = true
)
