/*
 * Holds fixed answer lists for the profile's single-select text fields and maps stored free-text
 * values onto them. match normalizes a value with key, tries the options first, then an alias
 * table picked by which list was passed; migrateLanguages runs each typed language through match.
 */
package com.renvotro.midnightmessenger.signalpilot

/**
 * The single-select answer lists + value-level migration for the profile's text
 * fields.
 */
object ProfileTextChoices {

    const val PREFER_NOT = "Prefer not to say"

    val PRONOUNS = listOf(
        "she/her", "he/him", "they/them", "she/they", "he/they", "any pronouns", "ask me",
    )

    val EDUCATION = listOf(
        "High school", "Trade or technical school", "Some college", "Associate degree",
        "Bachelor's degree", "Master's degree", "Doctorate", "Still studying",
    )

    val PETS = listOf(
        "Dog", "Cat", "Dog and cat", "Other pets", "No pets", "Want a pet",
        "Allergic to pets",
    )

    /** Offered languages; custom entries outside this list stay as typed. */
    val LANGUAGES = listOf(
        "English", "Spanish", "French", "German", "Italian", "Portuguese",
        "Mandarin Chinese", "Cantonese", "Japanese", "Korean", "Hindi", "Arabic",
        "Russian", "Tagalog", "Vietnamese", "Thai", "Indonesian", "Turkish",
        "Polish", "Dutch", "Swedish", "Greek", "Hebrew", "Persian", "Urdu",
        "Bengali", "Punjabi", "Swahili", "Ukrainian", "Haitian Creole",
        "American Sign Language",
    )

    private val LANGUAGE_ALIASES = mapOf(
        "español" to "Spanish", "espanol" to "Spanish", "castellano" to "Spanish",
        "français" to "French", "deutsch" to "German", "mandarin" to "Mandarin Chinese",
        "chinese" to "Mandarin Chinese", "farsi" to "Persian", "filipino" to "Tagalog",
        "asl" to "American Sign Language", "português" to "Portuguese",
        "italiano" to "Italian",
    )

    private val PRONOUN_ALIASES = mapOf(
        "she / her" to "she/her", "he / him" to "he/him", "they / them" to "they/them",
        "she" to "she/her", "he" to "he/him", "they" to "they/them",
        "any" to "any pronouns", "any/all" to "any pronouns",
    )

    /**
     * Trims, lowercases and collapses whitespace runs to one space, so " She  /  Her " becomes
     * "she / her", which is the alias key.
     */
    private fun key(v: String) = v.trim().lowercase().replace("\\s+".toRegex(), " ")

    /** An existing value matched to its offered option, or null if it's custom. */
    fun match(options: List<String>, value: String?): String? {
        // Null or blank values return null and count as custom.
        val k = key(value ?: return null).ifBlank { return null }
        options.firstOrNull { key(it) == k }?.let { return it }
        // This is list equality, so any list with the same contents as PRONOUNS or LANGUAGES gets
        // that alias table.
        val alias = when (options) {
            PRONOUNS -> PRONOUN_ALIASES[k]
            LANGUAGES -> LANGUAGE_ALIASES[k]
            else -> null
        }
        // An alias only counts if its target is in the list passed. For example, "  He " gives key
        // "he", which matches no option, so the alias gives "he/him".
        return alias?.takeIf { it in options }
    }

    /** Migration pass: map typed languages onto offered names, dedupe, cap at 8. */
    fun migrateLanguages(typed: List<String>): List<String> {
        val out = mutableListOf<String>()
        for (raw in typed) {
            // An unmatched entry is kept as its trimmed text, and a blank entry is skipped.
            val v = (match(LANGUAGES, raw) ?: raw.trim()).ifEmpty { continue }
            // Duplicates are dropped ignoring case, and the first kept wins, so ["farsi",
            // "Persian"] gives ["Persian"].
            if (out.none { it.equals(v, true) }) out.add(v)
        }
        // The cap applies after dedupe, so up to 8 distinct entries are kept in input order.
        return out.take(8)
    }
}
