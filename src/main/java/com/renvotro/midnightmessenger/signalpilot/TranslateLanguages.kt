package com.renvotro.midnightmessenger.signalpilot

/**
 * Normalizes device-reported language tags to the codes in ALL; the table is the allowlist.
 */
object TranslateLanguages {
    /**
     * Codes must match what normalize returns exactly (lowercase base, Chinese split by script),
     * or find and isWireCode will miss them. List order is the order of CODES.
     */
    val ALL: List<TranslateLanguage> =
        listOf(
            TranslateLanguage("en", "English", "English", "🇺🇸"),
            TranslateLanguage("es", "Spanish", "Español", "🇪🇸"),
            TranslateLanguage("fr", "French", "Français", "🇫🇷"),
            TranslateLanguage("de", "German", "Deutsch", "🇩🇪"),
            TranslateLanguage("it", "Italian", "Italiano", "🇮🇹"),
            TranslateLanguage("pt", "Portuguese", "Português", "🇧🇷"),
            TranslateLanguage("nl", "Dutch", "Nederlands", "🇳🇱"),
            TranslateLanguage("pl", "Polish", "Polski", "🇵🇱"),
            TranslateLanguage("ru", "Russian", "Русский", "🇷🇺"),
            TranslateLanguage("uk", "Ukrainian", "Українська", "🇺🇦"),
            TranslateLanguage("bg", "Bulgarian", "Български", "🇧🇬"),
            TranslateLanguage("tr", "Turkish", "Türkçe", "🇹🇷"),
            TranslateLanguage("ar", "Arabic", "العربية", "🇸🇦"),
            TranslateLanguage("fa", "Persian", "فارسی", "🇮🇷"),
            TranslateLanguage("hi", "Hindi", "हिन्दी", "🇮🇳"),
            TranslateLanguage("id", "Indonesian", "Bahasa Indonesia", "🇮🇩"),
            TranslateLanguage("vi", "Vietnamese", "Tiếng Việt", "🇻🇳"),
            TranslateLanguage("th", "Thai", "ไทย", "🇹🇭"),
            TranslateLanguage("ja", "Japanese", "日本語", "🇯🇵"),
            TranslateLanguage("ko", "Korean", "한국어", "🇰🇷"),
            TranslateLanguage("zh-Hans", "Chinese (Simplified)", "简体中文", "🇨🇳"),
            TranslateLanguage("zh-Hant", "Chinese (Traditional)", "繁體中文", "🇭🇰"),
        )

    /** The whole allowlist as wire codes, in the order of ALL. */
    val CODES: List<String> = ALL.map { it.code }

    /** The row for a tag once normalized; null off the allowlist. */
    fun find(code: String?): TranslateLanguage? = normalize(code)?.let { canonical -> ALL.firstOrNull { it.code == canonical } }

    /**
     * Exact match with no normalizing, so "EN", "en-US" or "zh-hans" are false.
     */
    fun isWireCode(code: String): Boolean = code in CODES

    /**
     * Canonical code for a device-reported tag, or null when the language isn't in CODES.
     */
    fun normalize(code: String?): String? {
        // Null, empty and over-long input return before any splitting.
        if (code.isNullOrEmpty() || code.length > 35) return null
        // Legacy codes iw/in become he/id.
        val parts = code.replace('_', '-').split('-').filter { it.isNotEmpty() }
        // Underscores count as hyphens and empty pieces are dropped, so "pt_BR" and "pt--BR" both
        // give base "pt". Input made only of separators returns null.
        val base = parts.firstOrNull()?.lowercase() ?: return null
        // "zh" is not itself a code, so it is settled here before the allowlist check: "zh_TW" or
        // "zh-Hant-HK" give "zh-Hant", while "zh-CN" or bare "zh" give "zh-Hans".
        if (base == "zh") {
            val tags = parts.drop(1).map { it.lowercase() }
            // Hant/TW/HK/MO mean Traditional; everything else is Simplified.
            return if (tags.any { it == "hant" || it == "tw" || it == "hk" || it == "mo" }) {
                "zh-Hant"
            } else {
                "zh-Hans"
            }
        }
        val canonical = when (base) { "iw" -> "he"; "in" -> "id"; else -> base }
        // Regions and scripts are dropped: "en-GB" gives "en", and "sv-SE" gives null.
        return canonical.takeIf { it in CODES }
    }

    /** First of the device's preferences that normalizes to one of our codes; English when none qualifies. */
    fun deviceDefault(preferred: List<String>): String = preferred.firstNotNullOfOrNull { normalize(it) } ?: "en"
}
