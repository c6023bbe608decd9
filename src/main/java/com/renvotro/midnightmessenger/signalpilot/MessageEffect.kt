package com.renvotro.midnightmessenger.signalpilot

/**
 * The visual effects a message can play.
 */
enum class MessageEffect(val id: String, val label: String, val emoji: String) {
    /**
     * fromId matches on id, so changing an id makes any value carrying the old id decode to null.
     */
    CONFETTI("confetti", "Confetti", "🎉"),
    FIREWORKS("fireworks", "Fireworks", "🎆"),
    HEARTS("hearts", "Hearts", "💙"),
    BALLOONS("balloons", "Balloons", "🎈"),
    SHIELD_GLOW("shield_glow", "Shield glow", "🛡️"),
    SPOTLIGHT("spotlight", "Spotlight", "🔦"),
    GENTLE("gentle", "Gentle", "🌙"),
    ;

    /** True for the two effects that act on the message bubble itself. */
    val actsOnBubble: Boolean get() = this == SPOTLIGHT || this == GENTLE

    companion object {
        /** Playback duration of every effect. */
        const val DURATION_MS = 2_800L

        /** Unknown or null ids decode to null = no effect. */
        fun fromId(id: String?): MessageEffect? = values().firstOrNull { it.id == id }
    }
}
