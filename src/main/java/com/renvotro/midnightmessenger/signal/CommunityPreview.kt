/*
 * Builds one display record for a community from either a relay listing or a directory entry. Both
 * factories fill the same fields, and the description uses the profile slogan unless it is blank:
 * a slogan of "  " falls back to the plain description.
 */
package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.signalpilot.RelayClient

data class CommunityPreview(
    val id: String?,
    val handle: String,
    val name: String,
    val description: String,
    val avatar: String?,
    val official: Boolean,
    val aiHost: Boolean,
    val ageGated: Boolean,
    val listing: RelayClient.CommunityListing?,
) {

    companion object {
        /**
         * A relay listing has no AI-host flag, so aiHost is always false. ageGated is true
         * whenever ageGate is non-null, and the listing itself is kept.
         */
        fun of(listing: RelayClient.CommunityListing) = CommunityPreview(
            id = listing.id, handle = listing.handle, name = listing.name,
            description = listing.profile.slogan.ifBlank { listing.description },
            avatar = listing.profile.avatar, official = listing.official,
            aiHost = false, ageGated = listing.ageGate != null, listing = listing,
        )

        /**
         * Directory entries supply aiHost and ageGated directly and have no relay listing, so
         * listing is null.
         */
        fun of(community: DirectoryCommunity) = CommunityPreview(
            id = community.id, handle = community.handle, name = community.name,
            description = community.profile.slogan.ifBlank { community.description },
            avatar = community.profile.avatar, official = community.official,
            aiHost = community.aiHost, ageGated = community.ageGated, listing = null,
        )
    }
}
