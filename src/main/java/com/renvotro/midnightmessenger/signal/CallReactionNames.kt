/*
 * Maps a reaction emoji to a short name, a send string and a received string, and places it
 * horizontally. Six emoji match exactly; any other falls to a generic branch. lane scales at/7 mod
 * 1000 into 0 to 0.35, then adds 0.55 for mine or 0.10 otherwise: at 3500 theirs lands at 0.275.
 */
package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.R

object CallReactionNames {
    /**
     * Matching uses string equality, so any other encoding of these emoji takes the else branch.
     */
    fun of(emoji: String): String = when (emoji) {
        "❤️" -> "heart"
        "👏" -> "applause"
        "🔥" -> "fire"
        "😂" -> "laughing"
        "😮" -> "wow"
        "🌙" -> "moon"
        else -> "reaction"
    }

    /**
     * Keep these six branches aligned with of and theySentRes.
     */
    fun sendRes(emoji: String): Int = when (emoji) {
        "❤️" -> R.string.call_reaction_send_heart
        "👏" -> R.string.call_reaction_send_applause
        "🔥" -> R.string.call_reaction_send_fire
        "😂" -> R.string.call_reaction_send_laughing
        "😮" -> R.string.call_reaction_send_wow
        "🌙" -> R.string.call_reaction_send_moon
        else -> R.string.call_reaction_send_other
    }

    fun theySentRes(emoji: String): Int = when (emoji) {
        "❤️" -> R.string.call_reaction_they_sent_heart
        "👏" -> R.string.call_reaction_they_sent_applause
        "🔥" -> R.string.call_reaction_they_sent_fire
        "😂" -> R.string.call_reaction_they_sent_laughing
        "😮" -> R.string.call_reaction_they_sent_wow
        "🌙" -> R.string.call_reaction_they_sent_moon
        else -> R.string.call_reaction_they_sent_other
    }

    // a deterministic horizontal variation keeps rapid bursts readable without random UI state.
    fun lane(at: Long, mine: Boolean): Float =
        ((at / 7 % 1_000) / 1_000f) * 0.35f + if (mine) 0.55f else 0.10f
}
