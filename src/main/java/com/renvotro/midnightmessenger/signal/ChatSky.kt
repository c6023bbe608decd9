/*
 * Lists the chat background choices, each with a stored id, a display label and a one-line
 * description; fromId turns a stored id back into an entry.
 */
package com.renvotro.midnightmessenger.signal

enum class ChatSky(val id: String, val label: String, val blurb: String) {
    PLAIN("plain", "Dark", "The usual plain background."),
    STARS("stars", "Starfield", "A sky of stars that belongs to this chat alone."),
    MOON(
        "moon",
        "Tonight's moon",
        "The moon in its real phase tonight, worked out from this phone's date.",
    ),
    AURORA("aurora", "Aurora", "Slow ribbons of northern light."),
    CONSTELLATION(
        "mesh",
        "Constellation",
        "Stars joined to their nearest neighbours, like the Lofts of the network.",
    ),
    OCEAN("ocean", "Deep ocean", "Quiet midnight waves."),
    CLOCK(
        "clock",
        "Follows the clock",
        "Dawn, day, dusk and night colours from this phone's clock, never your location.",
    ),
    ;

    companion object {
        /**
         * Matches on the id, not the enum name, so CONSTELLATION is found by "mesh"; a null or
         * unknown id returns null.
         */
        fun fromId(id: String?) = entries.find { it.id == id }
    }
}
