/*
 * Bundles a community's identity, public profile, rules and membership flags into one immutable
 * value, where only the first five fields are required.
 */
package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.signalpilot.CommunityPublicProfile
import com.renvotro.midnightmessenger.signalpilot.CommunityRules

/**
 * As a data class, states with equal fields compare equal, and copy() changes single fields.
 */
data class CommunityProfileState(
    val id: String,
    val name: String,
    val handle: String,
    val description: String,
    val profile: CommunityPublicProfile,
    val rules: CommunityRules = CommunityRules(),
    val official: Boolean = false,
    val ageGate: String? = null,
    val aiHost: Boolean = false,
    val createdAt: Long? = null,
    val memberCount: Int? = null,
    val member: Boolean = false,
    val owner: Boolean = false,
    val canEdit: Boolean = false,
    val ownerAccountId: String? = null,
)
