/*
 * Converts per-profile map sharing rules to and from text: a header line, then one pipe-separated
 * line per privacy profile in enum order. encode writes the rules of every profile. decode throws
 * IllegalArgumentException for text that is oversized, has a wrong header, line count or field
 * count, repeats a profile, or carries an unknown name or an out-of-range radius.
 */
package com.renvotro.midnightmessenger.location

object MapSharingPreferenceCodec {
    fun encode(value: MapSharingPreferences): String {
        return buildString {
            append(HEADER)
            MapPrivacyProfile.entries.forEach { profile ->
                val rules = value.rules(profile)
                // The radius must lie between 100 and 10,000 feet inclusive, the same range decode
                // checks.
                require(rules.safetyRadiusFeet in 100..10_000)
                append('\n')
                append(listOf(
                    profile.name,
                    rules.visibility.name,
                    rules.audience.name,
                    rules.duration.name,
                    rules.safetyRadiusFeet.toString()
                ).joinToString("|"))
            }
        }
    }

    fun decode(value: String): MapSharingPreferences {
        require(value.length <= MAX_ENCODED_SIZE)
        val lines = value.split('\n')
        // Exactly one header plus one line per profile is allowed; a trailing newline adds an
        // empty last line and fails this check.
        require(
            lines.size == MapPrivacyProfile.entries.size + 1 &&
                lines.first() == HEADER
        )
        val rules = linkedMapOf<MapPrivacyProfile, MapShareRules>()
        lines.drop(1).forEach { line ->
            val fields = line.split('|')
            require(fields.size == 5)
            val profile = MapPrivacyProfile.valueOf(fields[0])
            // Since the line count is fixed, rejecting duplicate profiles also guarantees that
            // every profile appears exactly once.
            require(profile !in rules)
            val radius = fields[4].toInt()
            require(radius in 100..10_000)
            rules[profile] = MapShareRules(
                // Live point sharing is never restored from storage.
                visibility = LocationVisibility.valueOf(fields[1])
                    .takeIf { it != LocationVisibility.LIVE_POINT }
                    ?: LocationVisibility.NONE,
                audience = MapAudience.valueOf(fields[2]),
                duration = MapShareDuration.valueOf(fields[3]),
                safetyRadiusFeet = radius
            )
        }
        return MapSharingPreferences(rules.toMap())
    }

    private const val HEADER = "midnight-map-preferences-v1"
    private const val MAX_ENCODED_SIZE = 4_096
}
