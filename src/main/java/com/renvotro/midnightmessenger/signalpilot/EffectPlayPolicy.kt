package com.renvotro.midnightmessenger.signalpilot

object EffectPlayPolicy {
    /**
     * Unless replaying, an already played effect is skipped and a muted or quiet
     * conversation not reached at open holds the payoff; reduce-motion/battery
     * swap animation for a static badge rather than nothing.
     */
    fun decide(
        effect: MessageEffect?,
        alreadyPlayed: Boolean,
        replay: Boolean,
        atOpen: Boolean,
        mutedOrQuiet: Boolean,
        reduced: Boolean,
        batterySaver: Boolean,
    ): EffectPlay = when {
        effect == null -> EffectPlay.NONE
        // Checked before deferral, so an effect already played is never deferred; replay bypasses
        // both checks.
        !replay && alreadyPlayed -> EffectPlay.NONE
        !replay && mutedOrQuiet && !atOpen -> EffectPlay.DEFER
        // Reached only after the deferral check, so a muted conversation still defers with
        // reduce-motion or battery saver on.
        reduced || batterySaver -> EffectPlay.STATIC_BADGE
        else -> EffectPlay.ANIMATE
    }

    /** Composite of conversation, send time, direction and author. */
    fun key(conversationId: String, sentAt: Long, outgoing: Boolean, author: String?): String =
        "$conversationId|$sentAt|${if (outgoing) "o" else "i"}|${author.orEmpty()}"
}
