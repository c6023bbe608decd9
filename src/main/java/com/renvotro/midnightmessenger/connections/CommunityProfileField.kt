package com.renvotro.midnightmessenger.connections

/** Identifies one editable section of a profile draft. */
internal enum class CommunityProfileField(val label: String) {
    /**
     * Declaration order sets the order of the changes returned by CommunityProfileChanges.between.
     */
    NAME("Profile name"),
    INTRODUCTION("Introduction"),
    PURPOSE("Purpose"),
    INTERESTS("Interests"),
    PURPOSE_PRIORITY("Purpose preference"),
    INTEREST_PRIORITY("Shared interests preference"),
    ID_PRIORITY("Government ID preference"),
}
