package com.renvotro.midnightmessenger.signalpilot

import java.text.Normalizer
import java.util.Locale

/**
 * In-chat suggestion: when a draft matches a celebration phrase, suggest the matching effect.
 * Strictly a suggestion — it never sends anything.
 *
 * Matching uses whole phrases on word boundaries. Text is normalized (lowercased, combining
 * marks dropped, any other non-alphanumeric character—apostrophes, hyphens, emoji,
 * punctuation—becomes a boundary) so "¡felicitaciones!", "Enhorabuena!" and
 * "i'll call you, I love you, bye" match as expected.
 */
object MessageEffectSuggestions {

    private class Rule(val effect: MessageEffect, val phrases: List<String>)

    /**
     * Order matters because the first matching rule wins. For example, "happy birthday, love you"
     * suggests BALLOONS. Phrases must already be in normalized form (lowercase, unaccented, single
     * spaces) or they never match.
     */
    private val RULES = listOf(
        Rule(
            MessageEffect.BALLOONS,
            listOf("happy birthday", "happy bday", "feliz cumpleanos", "feliz cumple"),
        ),
        Rule(
            MessageEffect.FIREWORKS,
            listOf("happy new year", "feliz ano nuevo", "prospero ano nuevo"),
        ),
        Rule(
            MessageEffect.CONFETTI,
            listOf("congratulations", "congrats", "felicidades", "felicitaciones", "enhorabuena"),
        ),
        Rule(MessageEffect.HEARTS, listOf("i love you", "love you", "te quiero", "te amo")),
        Rule(
            MessageEffect.SHIELD_GLOW,
            listOf("welcome", "bienvenido", "bienvenida", "bienvenidos", "bienvenidas"),
        ),
    )

    /**
     * Fold text for whole-word matching: lowercase, strip combining marks (so "felicitaciónes" and
     * "felicitaciones!" both become "felicitaciones"), and turn every other non-alphanumeric
     * character into a boundary.
     */
    fun normalize(text: String): String {
        val lower = text.lowercase()
        val decomposed = Normalizer.normalize(lower, Normalizer.Form.NFD)
        val sb = StringBuilder(decomposed.length + 2)
        /**
         * The leading space, and the trailing one added at the end, let a phrase at the very start
         * or end match as " phrase ".
         */
        sb.append(' ')
        /**
         * Starting true avoids a double leading space. Each run of separators collapses to one
         * space, so "love   you" still matches "love you".
         */
        var lastSpace = true
        for (c in decomposed) {
            val combining = Character.getType(c) == Character.NON_SPACING_MARK.toInt()
            // Marks are skipped before the boundary test, so an accent never splits a word.
            if (combining) continue // "ó" = o + ́ already folds to "o"
            if (c.isLetterOrDigit()) {
                sb.append(c)
                lastSpace = false
            } else if (!lastSpace) {
                sb.append(' ')
                lastSpace = true
            }
        }
        if (!lastSpace) sb.append(' ')
        return sb.toString()
    }

    /** The suggested effect for this draft, or null. Never sends anything. */
    fun suggest(text: String): MessageEffect? {
        if (text.isBlank()) return null
        // The 500-character cap bounds the work. A phrase beyond it is never suggested.
        val normalized = normalize(text.take(500))
        for (rule in RULES) {
            for (phrase in rule.phrases) {
                // The surrounding spaces require whole words, so "welcomed" does not match
                // "welcome".
                if (normalized.contains(" $phrase ")) return rule.effect
            }
        }
        return null
    }
}
