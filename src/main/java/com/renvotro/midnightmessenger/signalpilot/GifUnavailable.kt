package com.renvotro.midnightmessenger.signalpilot

/**
 * The home Loft's GIF search isn't there, so the picker says it plainly and
 * points to the built-in Animated tab.
 */
class GifUnavailable(val kind: Kind, val retryAfterSeconds: Int? = null) : Exception(kind.name) {

    enum class Kind {
        /** The Loft doesn't serve GIFs. */
        NOT_SUPPORTED,
        /** GIF search is switched off. */
        OFF,
        /** Too many requests; try again later. */
        BUSY,
        /** The Loft couldn't be reached. */
        NETWORK
    }

    /** The line the picker shows. */
    val explanation: String
        get() = when (kind) {
            // Both kinds get the same line because the user's way out is the same either way: the
            // Animated tab.
            Kind.NOT_SUPPORTED, Kind.OFF ->
                "GIF search isn't available on your home Loft right now. " +
                    "The Animated tab has the app's own moving stickers."
            Kind.BUSY -> "GIF search is busy. Try again in a minute."
            // BUSY and NETWORK point to waiting or the connection instead, since the Loft may
            // serve GIFs again later.
            Kind.NETWORK -> "Couldn't reach your home Loft for GIFs. Check your connection."
        }
}
