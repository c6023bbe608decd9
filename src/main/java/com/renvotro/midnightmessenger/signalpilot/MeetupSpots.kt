package com.renvotro.midnightmessenger.signalpilot

/**
 * Shared meetup spot helpers: a short label and a coarse coordinate pair, described as a
 * message that states how long it is shared before it disappears.
 */
object MeetupSpots {

    /** Longest share window: an explicitly shared spot always expires within eight hours. */
    const val MAX_DURATION_MS = 8L * 60 * 60 * 1000

    /** Allowed share windows. */
    val DURATIONS_MS = listOf(
        60L * 60 * 1000,
        3 * 60L * 60 * 1000,
        MAX_DURATION_MS,
    )

    /** Default window: the shortest one. */
    val DEFAULT_DURATION_MS: Long = DURATIONS_MS.first()

    /** Maximum label length. */
    const val MAX_LABEL = 80

    /** Rounds to five decimal places (~1 m precision). */
    fun round5(v: Double): Double = kotlin.math.round(v * 100_000.0) / 100_000.0

    /** What the receiver sees: label, coordinates, and the expiry promise. */
    fun describe(label: String?, lat: Double?, lon: Double?, durationMs: Long): String {
        // Adding half an hour before the integer division rounds to the nearest hour. For example,
        // 90 min gives (90 + 30) / 60 = 2, and 89 min gives 1.
        val hours = (durationMs + 30 * 60 * 1000) / (60 * 60 * 1000)
        // Windows under 30 min would round to 0, so the floor of 1 keeps the text from saying "0
        // hours".
        val window = maxOf(1L, hours)
        return buildString {
            append("📍 Meetup spot")
            if (label != null) append(": ").append(label)
            // Coordinates appear only when both are present. A lone latitude or longitude is
            // dropped.
            if (lat != null && lon != null) append("\n").append(lat).append(", ").append(lon)
            append("\nShared on purpose for ")
                .append(if (window == 1L) "1 hour" else "$window hours")
                .append("; it disappears from both phones then.")
        }
    }
}
