package com.renvotro.midnightmessenger.calling

/**
 * What the call chip says, and in which tone.
 *
 * Kept apart from everything that draws it, so the decision of when to show
 * it can be tested without a screen.
 */
enum class CallChip(val tone: Tone) {

    /**
     * Shown both while calling out before the other phone rings and while the link is being set
     * up.
     */
    CONNECTING(Tone.GREY),

    /** The other phone is known to be ringing. */
    RINGING(Tone.GREY),

    CONNECTED(Tone.GREEN),

    RECONNECTING(Tone.AMBER),

    /**
     * Only reached in a live call that is neither reconnecting nor unable to decrypt.
     */
    WEAK(Tone.AMBER),

    /** Ended, and not by choice. */
    FAILED(Tone.WAX),

    /** The call is up, but its media cannot be decrypted. */
    CANT_DECRYPT(Tone.WAX);

    /** The colour of the mark, by meaning rather than by value. */
    enum class Tone { GREY, GREEN, AMBER, WAX }

    /**
     * Phases are matched by name, so an unknown string gives no chip rather than failing. An
     * incoming call that is still ringing shows none either.
     */
    companion object {

        /**
         * The chip for a call, or null when no chip should be shown.
         *
         * [phase] is the name of the call's phase.
         */
        fun of(
            phase: String,
            ringingThere: Boolean,
            reconnecting: Boolean,
            weak: Boolean,
            failed: Boolean,
            cantDecrypt: Boolean = false,
        ): CallChip? = when (phase) {
            "CALLING_OUT"  -> if (ringingThere) RINGING else CONNECTING
            "RINGING_IN"   -> null
            "CONNECTING"   -> if (reconnecting) RECONNECTING else CONNECTING
            // Reconnecting outranks a decryption failure, which outranks a weak link.
            "IN_CALL"      -> when {
                reconnecting -> RECONNECTING
                cantDecrypt  -> CANT_DECRYPT
                weak         -> WEAK
                else         -> CONNECTED
            }
            "ENDED"        -> if (failed) FAILED else null
            else           -> null
        }
    }
}
