package com.renvotro.midnightmessenger.signalpilot

/**
 * The consent and timer decisions for adult communities. Every function here takes
 * the community's directory age gate and/or room `minAge` values.
 */
object AdultMediaPolicy {
    /**
     * Whether this community is an "Adult" community: any non-blank directory age gate,
     * or `minAge >= 18` → yes. `minAge` may be null when the room header is not yet known.
     */
    fun isAdultCommunity(
        directoryAgeGate: String?,
        minAge: Int?,
    ): Boolean {
        // Null minAge counts as 0, so an unknown header alone never marks a community adult; a
        // blank gate also does not count.
        return !directoryAgeGate.isNullOrBlank() || (minAge ?: 0) >= 18
    }

    /**
     * Media that passes through consent: inline photos, and any media whose MIME type
     * is an image or a video.
     */
    fun isScreenedMedia(
        mime: String?,
        inlinePhoto: Boolean = false,
    ): Boolean = inlinePhoto || (mime != null && (mime.startsWith("image/") || mime.startsWith("video/")))

    /**
     * Whether media is screened: only in an adult community, and only for screened media.
     */
    fun screens(
        adultCommunity: Boolean,
        mime: String?,
        inlinePhoto: Boolean = false,
    ): Boolean = adultCommunity && isScreenedMedia(mime, inlinePhoto)

    /**
     * The discrete post timers on offer: 1 hour, 24 hours, 7 days.
     */
    val TIMER_CHOICES = listOf(3_600, 86_400, 604_800)

    /** The default post-timer value (24h). */
    const val DEFAULT_TIMER = 86_400

    /**
     * The chosen timer if it is one of the offered choices (else the default), capped by
     * a positive chat timer that is shorter.
     */
    fun postTimer(
        chosen: Int?,
        chatTimer: Int,
    ): Int {
        // Null or unlisted values fall back to 86400; 5000 gives 86400.
        val offered = if (chosen != null && chosen in TIMER_CHOICES) chosen else DEFAULT_TIMER
        // Chat timer 0 or negative means no cap; it caps only when strictly shorter. Chosen 604800
        // with chat 3600 gives 3600.
        return if (chatTimer in 1..<offered) chatTimer else offered
    }

    /** "1 hour"/"24 hours"/"7 days" for the offered values, otherwise minutes. */
    fun timerLabel(seconds: Int): String =
        when (seconds) {
            // Other values truncate to whole minutes: 1800 gives "30 minutes".
            3_600 -> "1 hour"
            86_400 -> "24 hours"
            604_800 -> "7 days"
            else -> "${seconds / 60} minutes"
        }
}
