/*
 * Holds a community's public profile and converts it to and from JSON. fromJson parses leniently:
 * each field goes through trimming, length, control-character and format checks, and a field that
 * fails falls back to its empty value instead of rejecting the object. problem and websiteProblem
 * validate strictly for editing and return the first user-facing message. describeError turns
 * server error codes into messages. toJson writes revision and the editable fields but not
 * updatedAt or full.
 */
package com.renvotro.midnightmessenger.signalpilot

import org.json.JSONObject
import java.net.URI

/**
 * Public presentation metadata for a community.
 */
data class CommunityPublicProfile(
    val slogan: String = "",
    val about: String = "",
    val guidelines: String = "",
    val address: String = "",
    val website: String = "",
    val language: String = "",
    val category: String = "",
    val avatar: String? = null,
    val banner: String? = null,
    val revision: Int = 0,
    val updatedAt: Long? = null,
    val full: Boolean = false,
) {
    /**
     * Language, category, revision, updatedAt and full are ignored, so a profile with only a
     * language set still counts as empty.
     */
    val isEmpty: Boolean
        get() = slogan.isEmpty() && about.isEmpty() && guidelines.isEmpty() &&
            address.isEmpty() && website.isEmpty() && avatar == null && banner == null

    /**
     * A missing avatar or banner is written as JSON null, so both keys are always present in the
     * output.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("revision", revision)
        .put("slogan", slogan)
        .put("about", about)
        .put("guidelines", guidelines)
        .put("address", address)
        .put("website", website)
        .put("language", language)
        .put("category", category)
        .put("avatar", avatar ?: JSONObject.NULL)
        .put("banner", banner ?: JSONObject.NULL)

    companion object {
        const val MAX_SLOGAN = 80
        const val MAX_ABOUT = 1_500
        const val MAX_GUIDELINES = 1_500
        const val MAX_ADDRESS = 160
        const val MAX_WEBSITE = 200
        // Byte limits: 262,144 for the avatar and 286,720 for the banner.
        const val MAX_AVATAR_BYTES = 256 * 1024
        const val MAX_BANNER_BYTES = 280 * 1024

        val EMPTY = CommunityPublicProfile()

        // Exactly 64 lowercase hex characters; any uppercase digit makes the id fail.
        val IMAGE_ID = Regex("^[0-9a-f]{64}$")
        // Two or three lowercase letters, optionally followed by a hyphen and either two uppercase
        // letters or three digits: "en", "pt-BR" and "es-419" pass, but "en-us" fails.
        private val LANGUAGE = Regex("^[a-z]{2,3}(-[A-Z]{2}|-[0-9]{3})?$")
        private val HOST = Regex("^[a-z0-9.-]+\\.[a-z]{2,}$", RegexOption.IGNORE_CASE)
        // Matches C0 controls except line feed (tab and carriage return included), DEL, and the
        // bidirectional embedding, override and isolate characters, so text with CRLF line endings
        // is rejected.
        private val UNSAFE = Regex("[\\u0000-\\u0009\\u000B-\\u001F\\u007F\\u202A-\\u202E\\u2066-\\u2069]")

        val OWNER_CATEGORIES = listOf(
            "help", "builders", "travel", "spanish", "worldmobile",
            "midnight", "cardano", "strangers", "other",
        )
        // The empty key stands for "Not set", and linkedMapOf keeps this insertion order for
        // display.
        val LANGUAGES = linkedMapOf(
            "" to "Not set",
            "en" to "English", "es" to "Español", "fr" to "Français",
            "de" to "Deutsch", "pt" to "Português", "it" to "Italiano",
            "nl" to "Nederlands", "ja" to "日本語", "ko" to "한국어",
            "zh" to "中文", "hi" to "हिन्दी", "ar" to "العربية",
            "sw" to "Kiswahili", "tl" to "Tagalog",
        )

        /** A null [json] yields an empty profile. Invalid fields are dropped. */
        fun fromJson(json: JSONObject?, full: Boolean = false): CommunityPublicProfile {
            // The requested full flag is kept even when there is no JSON.
            if (json == null) return EMPTY.copy(full = full)
            // Values that are not strings, such as numbers or JSON null, become "". Trimming
            // happens before the length check, so "  abc  " counts as 3. Too long, unsafe
            // characters, or a newline in a single-line field all give "".
            fun text(name: String, max: Int, multiline: Boolean) =
                json.optString(name, "")
                    .takeIf { json.opt(name) is String }
                    ?.trim()
                    ?.takeIf { it.length <= max && !UNSAFE.containsMatchIn(it) }
                    ?.takeIf { value -> multiline || '\n' !in value }
                    .orEmpty()
            // Anything other than a valid 64-hex-character string yields null.
            fun image(name: String): String? =
                (json.opt(name) as? String)?.takeIf(IMAGE_ID::matches)
            // Reuses websiteProblem, so a parsed link obeys the same rules as one typed in the
            // editor.
            val website = text("website", MAX_WEBSITE, false)
                .takeUnless { websiteProblem(it) != null }
                .orEmpty()
            val language = text("language", 12, false)
                .takeIf { it.isEmpty() || LANGUAGE.matches(it) }
                .orEmpty()
            val category = text("category", 24, false)
                .takeIf { it in OWNER_CATEGORIES }
                .orEmpty()
            return CommunityPublicProfile(
                slogan = text("slogan", MAX_SLOGAN, false),
                about = text("about", MAX_ABOUT, true),
                guidelines = text("guidelines", MAX_GUIDELINES, true),
                address = text("address", MAX_ADDRESS, true),
                website = website,
                language = language,
                category = category,
                avatar = image("avatar"),
                banner = image("banner"),
                revision = json.optInt("revision", 0).coerceAtLeast(0),
                updatedAt = json.optLong("updatedAt", 0L).takeIf { it > 0L },
                full = full,
            )
        }

        /** Returns why [typed] isn't an acceptable website link, or null if it is (or is blank). */
        fun websiteProblem(typed: String): String? {
            // Trimmed first, so a link with surrounding spaces passes, but inner whitespace is
            // still rejected below.
            val value = typed.trim()
            return when {
                value.isEmpty() -> null
                value.length > MAX_WEBSITE -> "The link is too long (up to $MAX_WEBSITE characters)."
                value.any(Char::isWhitespace) -> "A link can't contain spaces."
                else -> {
                    // The URI constructor throws on malformed input, and that failure becomes the
                    // "doesn't look like a link" message.
                    val uri = runCatching { URI(value) }.getOrNull()
                        ?: return "That doesn't look like a link."
                    when {
                        uri.scheme?.lowercase() != "https" ->
                            "Use a secure link that starts with https://"
                        uri.rawUserInfo != null ->
                            "Links with a user name or password aren't allowed."
                        // The host is null when the URI has no server authority, as with
                        // "https:example.com".
                        uri.host == null || !HOST.matches(uri.host) ->
                            "That doesn't look like a website address."
                        else -> null
                    }
                }
            }
        }

        /** Returns the first validation message for [p], or null if it is valid. */
        fun problem(p: CommunityPublicProfile): String? = when {
            // Checks run in order and the first failure wins: an 81-character slogan together with
            // a bad website reports only the slogan. Unlike fromJson, nothing here is trimmed.
            p.slogan.length > MAX_SLOGAN -> "The slogan can be up to $MAX_SLOGAN characters."
            '\n' in p.slogan -> "The slogan is one line."
            p.about.length > MAX_ABOUT -> "About can be up to $MAX_ABOUT characters."
            p.guidelines.length > MAX_GUIDELINES -> "Rules can be up to $MAX_GUIDELINES characters."
            p.address.length > MAX_ADDRESS -> "The address can be up to $MAX_ADDRESS characters."
            // Three newlines make four lines, so a fourth newline fails. fromJson applies no line
            // limit to the address.
            p.address.count { it == '\n' } > 3 -> "The address can be up to 4 lines."
            listOf(p.slogan, p.about, p.guidelines, p.address).any(UNSAFE::containsMatchIn) ->
                "Remove the hidden control characters from the text."
            // Empty language and category values are allowed, matching the "Not set" entry.
            p.language.isNotEmpty() && !LANGUAGE.matches(p.language) -> "Pick a language from the list."
            p.category.isNotEmpty() && p.category !in OWNER_CATEGORIES -> "Pick a category from the list."
            else -> websiteProblem(p.website)
        }

        /** Maps a server error code to a user-facing message, or null if the code is unknown. */
        fun describeError(code: String?): String? = when (code) {
            "invalid_slogan", "invalid_about", "invalid_guidelines", "invalid_address" ->
                "Some text is too long or has characters that aren't allowed."
            "invalid_website" -> "Use a secure link that starts with https://"
            "invalid_language", "invalid_category" ->
                "Pick the language and category from the lists."
            "invalid_image", "unsupported_image_type", "image_type_mismatch" ->
                "That picture's format isn't supported. Try a JPEG or PNG photo."
            "image_animated" -> "Animated pictures aren't supported. Pick a still image."
            "image_metadata_not_allowed" ->
                "The picture still carried hidden details (like location). Pick it again."
            "image_too_large" -> "That picture is too large even after shrinking. Try another one."
            "invalid_avatar_size" ->
                "The community picture must be square and at least 128 pixels wide."
            "invalid_banner_size" ->
                "The header must be wide (about 3 times wider than tall) and at least 600 pixels wide."
            "too_many_pending_images" ->
                "Too many unsaved pictures. Save the profile, or wait a while and try again."
            "unknown_avatar", "unknown_banner" ->
                "A picture didn't finish uploading. Pick it again and save."
            "stale_revision" ->
                "Someone else changed this profile while you were editing. " +
                    "It was reloaded; check it and save again."
            "not_editor" ->
                "Only the community's owner and its moderators can change its profile."
            else -> null
        }
    }
}
