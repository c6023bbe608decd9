package com.renvotro.midnightmessenger.connections

/**
 * A single difference between a saved profile and a draft, with both values
 * already formatted for display.
 */
internal data class CommunityFieldChange(
    val field: CommunityProfileField,
    val before: String,
    val after: String,
) {
    // Keeps the profile values out of toString(), and so out of any log it reaches.
    override fun toString(): String = "CommunityFieldChange(field=$field, values=redacted)"
}
