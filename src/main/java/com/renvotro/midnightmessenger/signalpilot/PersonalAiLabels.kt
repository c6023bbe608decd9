package com.renvotro.midnightmessenger.signalpilot

/**
 * Turns an AiAuthorship flag into the wording shown on screen. Kept pure (no
 * Android types) so the wording for each state is testable.
 */
internal object PersonalAiLabels {

    /** Note under an own autopilot message. */
    const val OWN_AUTOPILOT_NOTE = "Sent by your AI assistant (Autopilot)"

    /** Badge on an assisted message. */
    const val ASSISTED_BADGE = "Written with AI help"

    /** Wording for an incoming autopilot message, naming the person it replies for. */
    fun autopilotBadge(name: String) = "AI assistant is replying for $name"

    /** The label for one message, or null (no line) for human messages. [outgoing] = true renders the own-message
     * wording ("your AI assistant"); false the incoming wording naming [authorName]. */
    fun label(ai: AiAuthorship?, outgoing: Boolean, authorName: String): String? = when (ai) {
        null -> null
        AiAuthorship.AUTOPILOT -> if (outgoing) OWN_AUTOPILOT_NOTE else autopilotBadge(authorName)
        AiAuthorship.ASSISTED -> ASSISTED_BADGE
    }

    /**
     * Whether the per-chat banner shows at all: only when the latest incoming
     * message is autopilot-authored. An assisted incoming message does not
     * drive the banner.
     */
    fun showsBanner(latestIncoming: AiAuthorship?): Boolean =
        latestIncoming == AiAuthorship.AUTOPILOT
}
