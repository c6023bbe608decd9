package com.renvotro.midnightmessenger.passport

import com.renvotro.midnightmessenger.signalpilot.VerifiedFacts
import org.json.JSONObject

/**
 * Which finer facts the user chose to bring in. All off by default.
 */
data class PassportChoices(
    /** null = the user chose not to reveal an age band. */
    val ageBracket: String? = null,
    val nationality: Boolean = false,
    val sexMarker: Boolean = false,
) {
    init {
        // Construction fails for an unknown band, so every instance holds null or a listed band.
        require(ageBracket == null || ageBracket in VerifiedFacts.AGE_BRACKETS) {
            "unknown age range"
        }
    }

    /**
     * No band is written as JSON null rather than being left out.
     */
    fun toJson() = JSONObject()
        .put("ageBracket", ageBracket ?: JSONObject.NULL)
        .put("nationality", nationality)
        .put("sexMarker", sexMarker)

    /** The choices as saved on this device: "ageBracket|nationality|sexMarker". */
    fun saved(): String = listOf(
        ageBracket.orEmpty(),
        if (nationality) "1" else "0",
        if (sexMarker) "1" else "0",
    ).joinToString("|")

    companion object {
        val DEFAULT = PassportChoices()

        /** Reads them back. A missing value or one in another layout gives [DEFAULT]; an age band
         *  that is not known is dropped. */
        fun fromSaved(text: String?): PassportChoices {
            if (text == null) return DEFAULT
            val parts = text.split("|")
            // Anything but exactly three fields, such as an empty string, gives DEFAULT.
            if (parts.size != 3) return DEFAULT
            // An unknown or empty band becomes null here instead of tripping the init check.
            val band = parts[0].takeIf { it in VerifiedFacts.AGE_BRACKETS }
            return PassportChoices(
                ageBracket = band,
                nationality = parts[1] == "1",
                sexMarker = parts[2] == "1",
            )
        }
    }
}
