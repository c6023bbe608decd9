/*
 * Turns a list of privacy checks into a percentage score and a word for it, as plain text or as a
 * string resource. The point constants are quoted in the explanation text. The score uses whatever
 * weights the checks themselves carry, and label and labelRes share the same thresholds.
 */
package com.renvotro.midnightmessenger.ui

import androidx.annotation.StringRes

import com.renvotro.midnightmessenger.R

import kotlin.math.roundToInt

object PrivacyScore {
    const val CHATS = 25
    const val RECOVERY = 20
    const val APP_LOCK = 10
    const val HIDE_IP = 10
    const val SCREENSHOTS = 10
    const val KEYBOARD = 10
    const val SAFETY_NUMBERS = 10
    const val TIMERS = 5

    /** Keep it true to the weights above. */
    const val EXPLANATION =
        "The score adds up only things this phone can check right now. " +
            "Chats on and encrypted: $CHATS. Recovery code made: $RECOVERY. " +
            "App lock on: $APP_LOCK. Hide my IP address on (through Lofts or Tor): $HIDE_IP. " +
            "Screenshots blocked: $SCREENSHOTS. Incognito keyboard on: $KEYBOARD. " +
            "Safety numbers verified: $SAFETY_NUMBERS (counts partly, e.g. 2 of 4 verified = 5). " +
            "A default disappearing-message timer or a timer in any chat: $TIMERS. " +
            "Anything the app can't check is hidden and left out of the total, so the score " +
            "is out of what's shown. Lofts and generic alerts are shown for information and " +
            "aren't scored."

    /** Percentage of the scored weight earned; checks with weight 0 are left out, null when nothing is scored. */
    fun score(checks: List<PrivacyCheck>): Int? {
        val scored = checks.filter { it.weight > 0 }
        val total = scored.sumOf { it.weight }
        // With no weighted checks there is no score, so the caller gets null instead of a division
        // by zero.
        if (total == 0) return null
        // Progress is clamped to 0..1, so no check earns more than its weight. For example,
        // weights 25 and 10 with progress 1 and 0.5 earn 30.
        val earned = scored.sumOf { it.weight.toDouble() * it.progress.coerceIn(0f, 1f) }
        // 30 of 35 is 85.7, which rounds to 86.
        return (earned * 100.0 / total).roundToInt().coerceIn(0, 100)
    }

    /** Partial credit for verifying some safety numbers but not every contact. */
    fun verifiedProgress(verified: Int, total: Int): Float? =
        if (total <= 0) null else verified.coerceIn(0, total).toFloat() / total

    /**
     * Each threshold is an inclusive lower bound, so 90 is Excellent, 89 is Good and 39 is Needs
     * attention.
     */
    fun label(score: Int): String = when {
        score >= 90 -> "Excellent"
        score >= 70 -> "Good"
        score >= 40 -> "Getting there"
        else -> "Needs attention"
    }

    /**
     * Keep these bounds in step with label so the text and the resource forms agree.
     */
    @StringRes
    fun labelRes(score: Int): Int = when {
        score >= 90 -> R.string.you_score_excellent
        score >= 70 -> R.string.you_score_good
        score >= 40 -> R.string.you_score_getting_there
        else -> R.string.you_score_needs_attention
    }
}
