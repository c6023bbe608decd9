package com.renvotro.midnightmessenger.signalpilot

import org.json.JSONException
import org.json.JSONObject

/**
 * Record that a message was translated: source and target wire codes plus the optional original text.
 */
class TranslationMark private constructor(
    val from: String,
    val to: String,
    val original: String?,
) {
    /**
     * putOpt leaves out "orig" when original is null, so fromJson reads it back as null.
     */
    @Throws(JSONException::class)
    fun toJson(): JSONObject =
        JSONObject()
            .put("from", from)
            .put("to", to)
            .putOpt("orig", original)

    override fun equals(other: Any?): Boolean =
        other is TranslationMark &&
            other.from == from &&
            other.to == to &&
            other.original == original

    /**
     * Uses the same three fields as equals; a null original adds 0.
     */
    override fun hashCode(): Int = ((from.hashCode() * 31 + to.hashCode()) * 31) + (original?.hashCode() ?: 0)

    companion object {
        /** Null when a code isn't a wire code, both codes match, or the original is blank or over 4000 chars. */
        fun of(
            from: String,
            to: String,
            original: String? = null,
        ): TranslationMark? {
            // Codes are compared exactly, so raw device tags must go through normalize first.
            if (!TranslateLanguages.isWireCode(from) || !TranslateLanguages.isWireCode(to) || from == to) return null
            if (original != null && (original.isBlank() || original.length > 4000)) return null
            return TranslationMark(from, to, original)
        }

        /** Null when raw isn't a JSONObject or a field is missing, mistyped or invalid. */
        fun fromJson(raw: Any?): TranslationMark? {
            val json = raw as? JSONObject ?: return null
            val from = json.opt("from") as? String ?: return null
            val to = json.opt("to") as? String ?: return null
            // A present "orig" that isn't a string, JSON null included, rejects the whole mark. An
            // absent one gives null.
            val original = if (json.has("orig")) json.opt("orig") as? String ?: return null else null
            // Goes through of, so stored JSON passes the same checks as new marks.
            return of(from, to, original)
        }
    }
}
