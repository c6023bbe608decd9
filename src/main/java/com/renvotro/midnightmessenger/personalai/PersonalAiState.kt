/*
 * Converts Personal AI state to and from JSON text, which the store seals on save and unseals on
 * load. toJson writes one nested tree: top-level flags, then profile, then answers and an optional
 * learned block. fromJson reads that tree back leniently, with missing keys taking defaults. Any
 * exception during parsing makes fromJson return null instead of a partial state.
 */
package com.renvotro.midnightmessenger.personalai

import org.json.JSONArray
import org.json.JSONObject

/**
 * The whole Personal AI file: a version, the onboarding flag, the
 * profile and the mobile-download setting, serialized to JSON.
 */
data class PersonalAiState(
    val version: Int = CURRENT_VERSION,
    val onboarded: Boolean = false,
    val profile: PersonalAiProfile = PersonalAiProfile(),
    val downloadOnMobile: Boolean = false
) {
    /**
     * Enums are written by their wire values and read back through each type's from. The learned
     * block goes through putOpt, which leaves the key out entirely when learned is null, so
     * fromJson reads it back as null.
     */
    fun toJson(): JSONObject {
        val answers = profile.answers
        return JSONObject()
            .put("version", version)
            .put("onboarded", onboarded)
            .put("downloadOnMobile", downloadOnMobile)
            .put(
                "profile",
                JSONObject()
                    .put("preset", profile.preset.wire)
                    .put("learnFromSent", profile.learnFromSent)
                    .put(
                        "answers",
                        JSONObject()
                            .put("name", answers.name)
                            .put("emoji", answers.emoji.wire)
                            .put("length", answers.length.wire)
                            .put("greeting", answers.greeting)
                            .put("signOff", answers.signOff)
                            .put("about", answers.about)
                            .put("avoid", answers.avoid)
                    )
                    .putOpt(
                        "learned",
                        profile.learned?.let { learned ->
                            JSONObject()
                                .put("samples", learned.samples)
                                .put("totalWords", learned.totalWords)
                                .put("withEmoji", learned.withEmoji)
                                .put("lowercaseStart", learned.lowercaseStart)
                                .put("exclamation", learned.exclamation)
                                .put("endsWithPeriod", learned.endsWithPeriod)
                                .put("examples", JSONArray(learned.examples))
                                .put("openers", JSONObject(learned.openers))
                                .put("updatedAt", learned.updatedAt)
                        }
                    )
            )
    }

    companion object {
        /**
         * Only used as the fallback when a parsed file has no version key; fromJson does not
         * otherwise act on the stored version.
         */
        const val CURRENT_VERSION = 1

        /**
         * Lenient over what's on disk: missing fields take defaults,
         * answers are re-[bounded], and examples and openers are capped.
         * Returns null when the text can't be parsed.
         */
        @Suppress("TooGenericExceptionCaught", "SwallowedException")
        fun fromJson(text: String): PersonalAiState? = try {
            // Malformed text makes this constructor throw, and the catch below turns that into a
            // null result.
            val root = JSONObject(text)
            // A missing profile or answers object becomes an empty one, so every optString below
            // yields an empty string rather than failing.
            val profileJson = root.optJSONObject("profile") ?: JSONObject()
            val answersJson = profileJson.optJSONObject("answers") ?: JSONObject()
            // The values are passed through bounded() on load, so what is read from disk goes
            // through the same call as other answers.
            val answers = PersonalAiAnswers(
                name = answersJson.optString("name"),
                emoji = PersonalAiEmoji.from(answersJson.optString("emoji")),
                length = PersonalAiLength.from(answersJson.optString("length")),
                greeting = answersJson.optString("greeting"),
                signOff = answersJson.optString("signOff"),
                about = answersJson.optString("about"),
                avoid = answersJson.optString("avoid")
            ).bounded()
            // A file saved without a learned block gives a null learned style here, matching what
            // toJson omitted.
            val learnedJson = profileJson.optJSONObject("learned")
            val learned = learnedJson?.let { json ->
                val examples = json.optJSONArray("examples")?.let { array ->
                    (0 until array.length()).map { array.optString(it) }
                }.orEmpty()
                // Counters missing from the file read as 0 through optInt. Examples lose blank
                // entries, are cut to 160 characters each, and keep only the last 12; for example,
                // 15 non-blank stored entries leave entries 4 to 15. Openers keep at most the
                // first 20 keys the JSON object iterates.
                PersonalAiLearnedStyle(
                    samples = json.optInt("samples"),
                    totalWords = json.optInt("totalWords"),
                    withEmoji = json.optInt("withEmoji"),
                    lowercaseStart = json.optInt("lowercaseStart"),
                    exclamation = json.optInt("exclamation"),
                    endsWithPeriod = json.optInt("endsWithPeriod"),
                    examples = examples
                        .filter { it.isNotBlank() }
                        .map { it.take(160) }
                        .takeLast(12),
                    openers = json.optJSONObject("openers")?.let { openersJson ->
                        openersJson.keys().asSequence().take(20).associateWith { key ->
                            openersJson.optInt(key)
                        }
                    }.orEmpty(),
                    updatedAt = json.optLong("updatedAt")
                )
            }
            // Missing booleans read as false, so a file without the onboarded key loads as not
            // onboarded.
            PersonalAiState(
                version = root.optInt("version", CURRENT_VERSION),
                onboarded = root.optBoolean("onboarded"),
                downloadOnMobile = root.optBoolean("downloadOnMobile"),
                profile = PersonalAiProfile(
                    preset = PersonalAiPreset.from(profileJson.optString("preset")),
                    answers = answers,
                    learnFromSent = profileJson.optBoolean("learnFromSent"),
                    learned = learned
                )
            )
        } catch (_: Throwable) {
            // Unparseable content yields null; the store reports it as unreadable.
            null
        }
    }
}
