/*
 * One community as listed in the directory; an unset order defaults to Int.MAX_VALUE and an unset
 * profile to CommunityPublicProfile.EMPTY.
 */
package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.signalpilot.CommunityPublicProfile

data class DirectoryCommunity(
    val id: String,
    val handle: String,
    val name: String,
    val description: String,
    val official: Boolean = false,
    val order: Int = Int.MAX_VALUE,
    val category: String? = null,
    val ageGate: String? = null,
    val aiHost: Boolean = false,
    val hostUsername: String? = null,
    /** The community's own public profile (see [CommunityPublicProfile]). */
    val profile: CommunityPublicProfile = CommunityPublicProfile.EMPTY,
) {
    /**
     * True whenever ageGate is non-null, whatever its text.
     */
    val ageGated: Boolean get() = ageGate != null
}
