package com.renvotro.midnightmessenger.passport

import com.renvotro.midnightmessenger.signalpilot.Audience
import java.util.Locale

/**
 * Small pure helpers for the ID check, kept apart so they can be tested off-device.
 */
object PassportFacts {
    /** An age band code for display, with an en dash in place of the hyphen. */
    fun range(code: String) = code.replace('-', '–')

    /** Whether the band has no upper end, such as "25+". */
    fun isOpenEnded(code: String) = code.endsWith("+")

    /**
     * Turns an alpha-3 country code into the country's name in the given locale.
     *
     * Falls back to the raw code rather than a blank when the system cannot name it.
     */
    fun countryName(alpha3: String, locale: Locale): String {
        val code = alpha2Of(alpha3) ?: return alpha3
        val name = Locale("", code).getDisplayCountry(locale)
        // The platform may hand back the code itself when it has no name for it, so that also
        // counts as unnamed.
        return name.takeIf { it.isNotBlank() && it != code } ?: alpha3
    }

    /** The ISO alpha-2 code behind an alpha-3 country code, or null when it cannot be worked out. */
    fun alpha2Of(alpha3: String): String? = alpha2ByAlpha3[alpha3.uppercase(Locale.ROOT)]

    /** Alpha-3 to alpha-2, built from the system's own list of countries. */
    private val alpha2ByAlpha3: Map<String, String> by lazy {
        // Codes with no alpha-3 form are dropped one by one rather than failing the whole map.
        Locale.getISOCountries()
            .mapNotNull { code2 ->
                val code3 = runCatching { Locale("", code2).isO3Country }.getOrNull() ?: return@mapNotNull null
                // Keyed in upper case to match the lookup in alpha2Of, so "fra" and "FRA" both
                // resolve.
                if (code3.length != 3) null else code3.uppercase(Locale.ROOT) to code2
            }
            .toMap()
    }

    /** The sex value as the single letter the field takes. */
    fun sexLetter(value: String) = when (value) {
        "male" -> "M"
        "female" -> "F"
        else -> "X"
    }

    /** The audience choices offered, with null first. */
    val AUDIENCES: List<Audience?> = listOf(null, Audience.EVERYONE, Audience.MUTUAL, Audience.CONTACTS)
}
