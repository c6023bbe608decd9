/*
 * Pure rules for the one-time hints: next walks ORDER and returns the first unseen hint whose
 * trigger holds, and decode/encode convert between the stored key strings and FirstHint values.
 */
package com.renvotro.midnightmessenger.signal

object FirstHintRules {
    val ORDER = listOf(FirstHint.LONG_PRESS, FirstHint.SWIPE_REPLY, FirstHint.HOLD_MIC)

    // Reveal order: long-press, then swipe-reply, then hold-mic. Returns the
    // first not-yet-seen hint whose trigger is present.
    fun next(seen: Set<FirstHint>, hasMessage: Boolean, micShowing: Boolean): FirstHint? =
        ORDER.firstOrNull { it !in seen && applies(it, hasMessage, micShowing) }

    fun applies(hint: FirstHint, hasMessage: Boolean, micShowing: Boolean): Boolean =
        when (hint) {
            FirstHint.LONG_PRESS, FirstHint.SWIPE_REPLY -> hasMessage
            FirstHint.HOLD_MIC -> micShowing
        }

    /**
     * A null set gives an empty result, and strings that match no entry's key are dropped, e.g.
     * {"hold_mic", "x"} decodes to {HOLD_MIC}.
     */
    fun decode(keys: Set<String>?): Set<FirstHint> =
        FirstHint.entries.filterTo(mutableSetOf()) { keys != null && it.key in keys }

    fun encode(seen: Set<FirstHint>): Set<String> = seen.mapTo(mutableSetOf()) { it.key }
}
