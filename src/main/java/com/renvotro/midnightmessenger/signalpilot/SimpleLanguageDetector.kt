/*
 * Guesses a language code for a message from the scripts, letters and common words it contains,
 * returning null when nothing points clearly to one language. detect checks the text with
 * TranslateRules, keeps only the plain segments from TranslationShield, and counts code points per
 * Unicode script. The script with the most code points picks the path. CJK, Arabic and Cyrillic
 * text gets a further letter or word check, and Latin text goes to a scoring step over common
 * words and accented letters. The other scripts map straight to one code.
 */
package com.renvotro.midnightmessenger.signalpilot

object SimpleLanguageDetector {
    private const val TRADITIONAL = "\u5011\u9019\u8aaa\u4f86\u6642\u6703\u70ba\u570b\u5011\u500b\u9ebc\u5b78\u8a9e\u904e\u9084\u9ede\u5011\u5c0d\u958b\u95dc\u898b\u8b93\u807d\u88e1\u5f8c"

    private const val PERSIAN_LETTERS = "پچژگیک"

    /**
     * Each set holds short common words of one language, and latinLanguage counts how many tokens
     * fall in each set. A word listed under several languages, such as "la" or "que", scores for
     * all of them.
     */
    private val words = mapOf(
        "en" to setOf(
            "the", "and", "you", "is", "are", "to", "of", "what", "with", "this", "that",
            "have", "for", "not", "it", "my", "your", "how", "be", "was", "i'm", "do",
            "we", "will", "can", "see", "tomorrow", "today", "thanks"
        ),
        "es" to setOf(
            "el", "la", "los", "las", "que", "de", "y", "es", "en", "por", "para",
            "con", "una", "un", "mañana", "hola", "qué", "cómo", "está", "estás",
            "gracias", "pero", "muy", "nos", "vemos", "tengo", "yo", "tú", "del", "al", "hoy"
        ),
        "fr" to setOf(
            "le", "la", "les", "et", "est", "je", "tu", "vous", "nous", "une",
            "des", "pour", "pas", "que", "qui", "avec", "dans", "merci", "bonjour",
            "demain", "c'est", "ça", "très", "mais", "suis", "aujourd'hui"
        ),
        "de" to setOf(
            "der", "die", "das", "und", "ist", "ich", "du", "nicht", "mit", "ein",
            "eine", "zu", "auf", "für", "wir", "sie", "es", "danke", "morgen",
            "heute", "auch", "wie", "bin", "hast", "gut"
        ),
        "it" to setOf(
            "il", "lo", "la", "gli", "le", "che", "di", "e", "è", "per", "con",
            "non", "una", "sono", "ciao", "grazie", "domani", "oggi", "come",
            "stai", "anche", "molto", "ma", "io"
        ),
        "pt" to setOf(
            "o", "a", "os", "as", "que", "de", "e", "é", "em", "para", "com",
            "não", "uma", "um", "obrigado", "obrigada", "amanhã", "hoje",
            "você", "olá", "tudo", "bem", "muito", "mas", "eu", "estou"
        ),
        "nl" to setOf(
            "de", "het", "een", "en", "is", "ik", "je", "niet", "van", "met", "op",
            "voor", "zijn", "dat", "wat", "morgen", "vandaag", "bedankt", "hoe",
            "gaat", "ook", "maar", "wij"
        ),
        "pl" to setOf(
            "i", "w", "nie", "jest", "to", "na", "się", "że", "z", "co", "jak",
            "ale", "dziękuję", "jutro", "dzisiaj", "cześć", "mam", "ty", "ja",
            "bardzo", "dobrze"
        ),
        "tr" to setOf(
            "ve", "bir", "bu", "ne", "için", "ile", "çok", "ben", "sen", "değil",
            "var", "yok", "teşekkürler", "yarın", "bugün", "merhaba", "nasılsın",
            "evet", "hayır", "ama"
        ),
        "id" to setOf(
            "dan", "yang", "di", "ini", "itu", "saya", "kamu", "tidak", "ada",
            "untuk", "dengan", "apa", "terima", "kasih", "besok", "hari", "bisa",
            "akan", "sudah", "juga", "aku"
        ),
        "vi" to setOf(
            "và", "là", "của", "không", "có", "tôi", "bạn", "này", "được", "cho",
            "với", "một", "những", "cảm", "ơn", "ngày", "mai", "hôm", "nay", "rất"
        ),
    )

    /**
     * Any one of these letters anywhere in the text adds a flat 2 to that language's score,
     * however often it appears; "ç" is listed under both pt and fr.
     */
    private val letterHints = mapOf(
        "es" to "ñ¿¡",
        "pt" to "ãõç",
        "de" to "ßäöü",
        "pl" to "łąęśźżćń",
        "tr" to "ğşı",
        "fr" to "èêëàâçœù",
        "vi" to "ươđạảấầẩẫậắằẳẵặẹẻẽếềểễệỉịọỏốồổỗộớờởỡợụủứừửữựỳỵỷỹ",
    )

    // Common Bulgarian words, counted as evidence for "bg" over "ru".
    private val BULGARIAN_WORDS = setOf(
        "съм", "си", "сме", "сте", "ще", "това", "какво", "къде", "когато",
        "благодаря", "здравей", "здрасти", "утре", "днес", "много", "добре",
        "искам", "имам", "нещо", "защо", "тук", "сега",
    )

    /**
     * Returns a code such as "ja", "zh-Hant", "fa", "bg" or "es", or null when the text fails
     * TranslateRules.detectable, has no letters of a counted script, or is Latin text with no
     * clear winner.
     */
    fun detect(text: String): String? {
        if (!TranslateRules.detectable(text)) return null
        // Only plain segments are examined, and they are joined with spaces so words from
        // neighbouring segments don't run together.
        val s = TranslationShield.segments(text)
            .filterIsInstance<TranslationShield.Segment.Plain>()
            .joinToString(" ") { it.text }

        var kana = 0; var hangul = 0; var han = 0; var arabic = 0; var cyrillic = 0
        var thai = 0; var devanagari = 0; var latin = 0
        s.codePoints().forEach {
            when (Character.UnicodeScript.of(it)) {
                Character.UnicodeScript.HIRAGANA, Character.UnicodeScript.KATAKANA -> kana++
                Character.UnicodeScript.HANGUL -> hangul++
                Character.UnicodeScript.HAN -> han++
                Character.UnicodeScript.ARABIC -> arabic++
                Character.UnicodeScript.CYRILLIC -> cyrillic++
                Character.UnicodeScript.THAI -> thai++
                Character.UnicodeScript.DEVANAGARI -> devanagari++
                Character.UnicodeScript.LATIN -> latin++
                else -> Unit
            }
        }

        // Han characters and kana are pooled into one count, so mixed Japanese text stays on the
        // CJK path.
        val scripts = listOf(
            "cjk" to kana + han, "ko" to hangul, "ar" to arabic, "cyr" to cyrillic,
            "th" to thai, "hi" to devanagari, "latin" to latin,
        )
        // maxBy keeps the first of equal counts, so a tie goes to the script listed earlier; for
        // example, 3 Han and 3 Latin code points give "cjk".
        val (script, count) = scripts.maxBy { it.second }
        // Text made only of digits, punctuation, emoji or uncounted scripts ends here with null.
        if (count == 0) return null
        return when (script) {
            "cjk" -> when {
                // Any kana at all makes the text Japanese, even when Han characters outnumber it.
                kana > 0 -> "ja"
                // A single character from the TRADITIONAL set is enough to choose traditional
                // Chinese.
                s.any { TRADITIONAL.contains(it) } -> "zh-Hant"
                else -> "zh-Hans"
            }
            "ko" -> "ko"
            "ar" -> if (s.any { PERSIAN_LETTERS.contains(it) }) "fa" else "ar"
            "cyr" -> cyrillicLanguage(s.lowercase())
            "th" -> "th"
            "hi" -> "hi"
            else -> latinLanguage(s.lowercase())
        }
    }

    /**
     * Always returns a language, with "ru" as the default when nothing points to Ukrainian or
     * Bulgarian.
     */
    private fun cyrillicLanguage(lower: String): String {
        // Script-unique letters first (no lexical risk).
        if (lower.any { it in "і\u0457є\u0491" }) return "uk"
        if (lower.any { it in "ыэё" }) return "ru"
        // Bulgarian needs real evidence: \u044a inside a word (not only at its end)
        // counts double, Bulgarian words once; without enough of it, fall back to ru.
        val words = lower.split(Regex("[^\\p{L}]+")).filter { it.isNotEmpty() }
        val bulgarianWords = words.count { it in BULGARIAN_WORDS }
        // dropLast(1) ignores each word's final letter, so a word that only ends in that letter
        // does not count.
        val yerWords = words.count { it.dropLast(1).contains('\u044a') }
        // One word with the letter mid-word scores 2 and gives "bg", while a single listed
        // Bulgarian word scores 1 and stays "ru".
        return if (bulgarianWords + 2 * yerWords >= 2) "bg" else "ru"
    }

    private fun latinLanguage(lower: String): String? {
        // Apostrophes stay inside tokens so entries like "c'est" and "i'm" can match.
        val tokens = lower.split(Regex("[^\\p{L}']+")).filter { it.isNotEmpty() }
        val scores = words.mapValues { (_, language) -> tokens.count { it in language } }.toMutableMap()
        letterHints.forEach { (language, letters) ->
            if (lower.any { it in letters }) scores[language] = (scores[language] ?: 0) + 2
        }
        val ranked = scores.entries.sortedByDescending { it.value }
        val best = ranked.first()
        val second = ranked.getOrNull(1)?.value ?: 0
        // The top score must reach 2 and beat the runner-up. "la que" scores es 2 and fr 2, giving
        // null, while "mañana" scores es 1 plus the letter bonus 2 and gives "es".
        return best.key.takeIf { best.value >= 2 && best.value > second }
    }
}
