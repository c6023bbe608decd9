package com.renvotro.midnightmessenger.personalai

import com.renvotro.midnightmessenger.ai.DrafterStyle

/**
 * A rewrite the Personal AI can apply: [instruction] tells the model what to change, and [rulesStyle]
 * is the matching rules-based drafter style, if there is one.
 */
enum class AssistTone(val instruction: String, val rulesStyle: DrafterStyle?) {
    /**
     * POLISH maps to the CLEARER drafter style, not a same-named one, and its instruction limits
     * changes to spelling, grammar and punctuation.
     */
    POLISH(
        instruction = "Fix spelling, grammar and punctuation only. Keep their words, " +
            "tone and style otherwise unchanged.",
        rulesStyle = DrafterStyle.CLEARER,
    ),
    FRIENDLIER(
        instruction = "Make it warmer and kinder without changing what it says.",
        rulesStyle = DrafterStyle.KINDER,
    ),
    SHORTER(
        instruction = "Make it shorter and clearer. Keep every important fact.",
        rulesStyle = DrafterStyle.SHORTER,
    ),
    FORMAL(
        instruction = "Make it polite and more formal. No slang.",
        rulesStyle = DrafterStyle.FORMAL,
    ),

    /** "Write it the way I write"; has no rules-based counterpart. */
    MY_STYLE(
        instruction = "Rewrite it the way this person writes (their style is below).",
        rulesStyle = null,
    );
}
