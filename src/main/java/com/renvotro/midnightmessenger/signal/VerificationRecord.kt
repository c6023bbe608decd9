package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.signalpilot.VerifiedFacts
import org.json.JSONObject

/**
 * The lawful record a proof earns — the attribute that checks and filters actually
 * read.
 */
data class VerificationRecord(
    val verified: Boolean,
    val over18: Boolean = false,
    val facematch: Boolean = false,
    val verifiedAt: Long = 0,
    val gender: String? = null,
    val showGender: Boolean = false,
    val dev: Boolean = false,           // true when earned with developer mode on — accepted, but marked test-only
    val ageBracket: String? = null,     // the bucket the proof proved
    val nationality: String? = null,    // the nationality the proof proved
    val sexMarker: String? = null,      // the document's sex marker, as proven
) {
    /** The proven facts that are present, as key/value pairs in a fixed order. */
    val provenFacts: kotlin.collections.List<kotlin.Pair<String, String>>
        get() = listOf(
            ageBracket?.let { "ageBracket" to it },
            nationality?.let { "nationality" to it },
            sexMarker?.let { "sexMarker" to it },
        ).filterNotNull()

    /**
     * A dev record is never an adult verdict, however complete.
     */
    val isVerifiedAdult: Boolean get() = verified && over18 && facematch && !dev

    companion object {
        val NONE = VerificationRecord(verified = false)

        fun parse(text: String): VerificationRecord {
            val json = JSONObject(text.trim())
            // Any unverified body collapses to NONE and drops every other field; a body that is
            // not JSON throws.
            if (!json.optBoolean("verified", false)) return NONE
            return VerificationRecord(
                verified = true,
                over18 = json.opt("over18") == true,
                facematch = json.opt("facematch") == true,
                verifiedAt = json.optLong("verifiedAt", 0).coerceAtLeast(0),
                gender = json.optString("gender").takeIf { it in setOf("male", "female", "unspecified") },
                showGender = json.opt("showGender") == true,
                dev = json.opt("dev") == true,
                ageBracket = (json.opt("ageBracket") as? String)
                    ?.takeIf { VerifiedFacts.validValue("ageBracket", it) },
                nationality = (json.opt("nationality") as? String)
                    ?.takeIf { VerifiedFacts.validValue("nationality", it) },
                sexMarker = (json.opt("sexMarker") as? String)
                    ?.takeIf { VerifiedFacts.validValue("sexMarker", it) },
            )
        }
    }
}
