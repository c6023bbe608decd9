/*
 * Pure rules that decide how much an alert banner may reveal and how its preview text is shaped.
 * Callers gather every condition first, because nothing here reads device state.
 */
package com.renvotro.midnightmessenger.notifications

/**
 * What a banner may say, rule by rule. Callers hand each condition a plain [Boolean].
 */
object AlertRules {
    /** Any condition that hides detail forces [AlertShows.SEALED]; otherwise the owner's choice stands. */
    fun shown(
        choice: AlertShows,
        appLock: Boolean,
        lockedKnown: Boolean,
        locked: Boolean,
        request: Boolean,
        sealedLetter: Boolean,
        disappearing: Boolean,
        viewOnce: Boolean,
    ): AlertShows =
        when {
            // Every branch yields SEALED, so any one true flag overrides the owner's choice. For
            // example, NAME_AND_MESSAGE with viewOnce true gives SEALED.
            appLock -> AlertShows.SEALED
            // An unknown lock state is treated the same as locked.
            !lockedKnown -> AlertShows.SEALED
            locked -> AlertShows.SEALED
            request -> AlertShows.SEALED
            sealedLetter -> AlertShows.SEALED
            disappearing -> AlertShows.SEALED
            viewOnce -> AlertShows.SEALED
            else -> choice
        }

    /** The banner's words about a message. The line is collapsed to one and capped at [MAX_LINE]. */
    fun previewLines(
        chatTitle: String,
        sender: String?,
        line: String,
    ): Pair<String, String> {
        // Newlines become spaces before the trim and cut, so a 200-character line keeps its first
        // 160 characters; the sender prefix is added after the cap.
        val capped = line.replace('\n', ' ').trim().take(MAX_LINE)
        // The first value is the title and the second is the body, prefixed with "sender: " only
        // when a sender is given.
        return chatTitle to (if (sender != null) "$sender: $capped" else capped)
    }

    /**
     * Whether message text may appear in the notification at all.
     */
    fun mayShowText(
        showText: Boolean,
        lockedKnown: Boolean,
        locked: Boolean,
        request: Boolean,
        sealed: Boolean,
    ): Boolean = showText && lockedKnown && !locked && !request && !sealed

    /**
     * Longest preview line a banner shows.
     */
    const val MAX_LINE = 160
}
