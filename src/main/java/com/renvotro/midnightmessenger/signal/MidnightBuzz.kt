/*
 * Lists the vibration choices, each with a stored id, an English label and a blurb, plus matching
 * string resources; of maps a stored id back to its choice.
 */
package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.R

enum class MidnightBuzz(val id: String, val label: String, val blurb: String) {
    SIGNATURE("signature", "Wax seal",
        "Tap, tap… hold. The signature for end-to-end encrypted messages."),
    MATCH("match", "Match the sound",
        "Follows the rhythm of the sound you picked."),
    GENTLE("gentle", "Gentle tap", "One short, soft tap."),
    MENTION("mention", "Two taps", "Two quick taps. For a mention of you or a reply to you."),
    OFF("off", "No vibration", "Never vibrates for these messages.");

    /**
     * Exhaustive when, so a new entry won't compile until it gets a label resource.
     */
    val labelRes: Int
        get() = when (this) {
            SIGNATURE -> R.string.notif_buzz_signature
            MATCH -> R.string.notif_buzz_match
            GENTLE -> R.string.notif_buzz_gentle
            MENTION -> R.string.notif_buzz_mention
            OFF -> R.string.notif_buzz_off
        }

    val blurbRes: Int
        get() = when (this) {
            SIGNATURE -> R.string.notif_buzz_signature_blurb
            MATCH -> R.string.notif_buzz_match_blurb
            GENTLE -> R.string.notif_buzz_gentle_blurb
            MENTION -> R.string.notif_buzz_mention_blurb
            OFF -> R.string.notif_buzz_off_blurb
        }

    companion object {
        /**
         * Returns null for an unknown id such as "loud"; ids must match exactly, case included.
         */
        fun of(id: String): MidnightBuzz? = entries.firstOrNull { it.id == id }
    }
}
