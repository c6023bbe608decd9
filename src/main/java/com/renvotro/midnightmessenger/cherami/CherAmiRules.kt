package com.renvotro.midnightmessenger.cherami

import org.json.JSONObject

/**
 * Cher Ami's small fixed rules: which words name a place, what she refuses to remember, which
 * language of a text she shows, and which version of her guide the content carries.
 */
object CherAmiRules {
    /** Words around a place name that are not part of it ("weather in Lisbon tomorrow"). */
    private val PLACE_LEAD = Regex("(?iu)^(?:in|at|for|near|en|em|para|no|na|de)\\s+")
    private val PLACE_TAIL = Regex("(?iu)\\s+(?:today|tomorrow|now|right now|hoy|mañana|manana|ahora|hoje|amanhã|amanha|agora)$")

    /** The bare place name of a lookup argument: lead and time words and end punctuation dropped. */
    fun placeQuery(arg: String): String {
        var q = arg.trim().trimEnd('?', '!', '.', ',').trim()
        q = PLACE_TAIL.replace(q, "")
        q = PLACE_LEAD.replace(q, "")
        return q.trim()
    }

    /** Secrets she won't keep, even when asked: passwords, codes, cards, keys and long numbers. */
    private val SECRET_WORDS = listOf(
        "password", "passcode", "recovery code", "seed phrase", "seed words", "private key",
        "pin code", "cvv", "card number", "social security", "ssn", "contraseña", "contrasena", "clave",
        "senha", "código de recuperação", "codigo de recuperacion",
    )
    private val LONG_NUMBER = Regex("(?:\\d[ -]?){9,}")

    fun refusesToRemember(text: String): Boolean {
        val lower = text.lowercase()
        if (LONG_NUMBER.containsMatchIn(text)) return true
        return SECRET_WORDS.any { Regex("(^|[^\\p{L}])${Regex.escape(it)}($|[^\\p{L}])").containsMatchIn(lower) }
    }

    /**
     * The text of a per-language entry ({"en": …, "es": …, "pt": …}) in [language], else in
     * English, else the entry's "text"; null when none is there.
     */
    fun pick(json: JSONObject, language: String): String? =
        json.optString(language).ifBlank { json.optString("en").ifBlank { json.optString("text") } }
            .takeIf { it.isNotBlank() }

    /** The guide's version in Cher Ami's content; 0 without content. */
    fun guideVersion(content: JSONObject?): Int = content?.optInt("guideVersion", 0) ?: 0
}
