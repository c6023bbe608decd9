package com.renvotro.midnightmessenger.signalpilot

/**
 * How a sent message was authored with AI involvement; [wire] is its serialized form.
 */
enum class AiAuthorship(val wire: String) {
    /**
     * The wire strings are what from matches on, so changing one stops earlier serialized values
     * from mapping back.
     */
    AUTOPILOT("autopilot"),

    ASSISTED("assisted");

    companion object {
        /** Maps a wire value back to its entry; null for a non-string or unknown value. */
        fun from(raw: Any?): AiAuthorship? = (raw as? String)?.let { r ->
            entries.firstOrNull { it.wire == r }
        }
    }
}
