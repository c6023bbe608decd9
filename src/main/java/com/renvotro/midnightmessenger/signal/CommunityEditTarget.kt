/*
 * Carries a community's identity, text fields and public profile with two flags; firstTime
 * defaults to false.
 */
package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.signalpilot.CommunityPublicProfile

data class CommunityEditTarget(
    val id: String,
    val name: String,
    val handle: String,
    val description: String,
    val profile: CommunityPublicProfile,
    val canEditBasics: Boolean,
    val firstTime: Boolean = false,
)
