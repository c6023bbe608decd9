package com.renvotro.midnightmessenger.signalpilot

object ViewOnceText {
    const val OPEN_SECONDS = 30

    /** MIME of view-once text. */
    const val MIME = "text/plain"

    /** Conversation-list preview. */
    const val SNIPPET = "Read-once message"

    /** Parse the wire flag; only a strict `true` is on (absent/junk → off), and never for a group
     *  or a letter. */
    fun fromWire(raw: Any?, group: Boolean, letter: Boolean): Boolean =
        raw == true && !group && !letter

    /**
     * Status text substituted for the body wherever read-once text is shown, so every surface
     * labels it identically.
     */
    fun label(state: Int) = when (state) {
        // States 1, 3 and 4 all begin with SNIPPET so the preview stays recognisable in the list;
        // state 2 replaces it once opened.
        1 -> SNIPPET
        4 -> "$SNIPPET · Sent"
        2 -> "Opened"
        3 -> "$SNIPPET · Expired"
        else -> ""
    }
}
