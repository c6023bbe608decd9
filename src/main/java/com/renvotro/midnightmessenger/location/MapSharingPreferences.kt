/*
 * Holds location sharing rules per privacy profile. Reads fall back to default rules, and updates
 * are checked before an updated copy is returned.
 */
package com.renvotro.midnightmessenger.location

data class MapSharingPreferences(
    val profiles: Map<MapPrivacyProfile, MapShareRules> = emptyMap(),
) {
    /**
     * A profile with no entry gets a new MapShareRules built from its defaults.
     */
    fun rules(profile: MapPrivacyProfile): MapShareRules =
        profiles[profile] ?: MapShareRules()

    fun withRules(
        profile: MapPrivacyProfile,
        rules: MapShareRules,
    ): MapSharingPreferences {
        require(rules.visibility != LocationVisibility.LIVE_POINT) {
            "live location is not offered"
        }
        // The range is inclusive: 100 and 10,000 pass, while 99 throws IllegalArgumentException.
        require(rules.safetyRadiusFeet in 100
            ..10_000)
        return copy(profiles = profiles + (profile to rules))
    }
}
