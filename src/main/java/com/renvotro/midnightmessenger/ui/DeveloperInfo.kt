package com.renvotro.midnightmessenger.ui

import android.content.Context
import com.renvotro.midnightmessenger.i18n.AppLanguage
import java.math.BigDecimal
import java.math.BigInteger
import java.net.URI
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Everything shown by the app's "Developer" screens — who built the app, the
 * bio paragraphs, the project links, and the suggested tip amounts.
 *
 * Link titles and details may be a plain string or an object keyed by app
 * language; the loader picks the app's current language with an English
 * fallback.
 */
data class DeveloperInfo(
    val draft: Boolean,
    val name: String,
    val username: String,
    val role: String,
    val bio: List<String>,
    /** True when [bio] was loaded from `profileBio`. */
    val bioFromProfile: Boolean,
    val links: List<Link>,
    val tipPresets: List<TipPreset>,
) {
    /** Lowercase [username] for lookups. */
    val lookupUsername: String get() = username.lowercase()

    data class Link(val id: String, val title: String, val detail: String, val url: String)

    data class TipPreset(val emoji: String, val label: String, val amount: String)

    companion object {
        const val ASSET = "developer.json"

        private val USERNAME = Regex("^[A-Za-z0-9_]{3,32}$")

        /** Decimal string with at most 6 decimals. */
        private val AMOUNT = Regex("^[0-9]{1,9}(\\.[0-9]{1,6})?$")

        /**
         * Link destinations the app will offer. Matched on the host, exact or
         * subdomain.
         */
        val PROJECT_HOSTS = listOf("worldmobile.net", "worldmobile.io")

        /** Shown when the asset is missing or broken. */
        val FALLBACK = DeveloperInfo(
            draft = true,
            name = "Alex Morgan",
            username = "Alex",
            role = "Founder of CarrierMSG",
            bio = listOf("Alex started CarrierMSG to build an encrypted messenger."),
            bioFromProfile = false,
            links = emptyList(),
            tipPresets = emptyList(),
        )

        fun load(context: Context): DeveloperInfo {
            return try {
                // Languages not known to AppLanguage resolve to "en".
                val lang = AppLanguage
                    .find(context.resources.configuration.locales[0].toLanguageTag())?.tag ?: "en"
                val json = context.assets.open(ASSET).bufferedReader().use { it.readText() }
                parse(json, lang)
            } catch (_: Throwable) {
                FALLBACK
            }
        }

        /**
         * Allow-listed link targets. Only https, only a non-empty host with a
         * dot, no userinfo (the trick to display one URL and land on another),
         * no control/whitespace characters.
         */
        fun safeUrl(raw: String?): String? {
            val s = raw?.trim().orEmpty()
            if (s.isEmpty() || s.length > 2048) return null
            // Rejects every character below '!', meaning space and all ASCII control characters;
            // isWhitespace also catches Unicode spaces. This runs before URI parsing.
            if (s.any { it.isWhitespace() || it < '!' }) return null
            val uri = runCatching { URI(s) }.getOrNull() ?: return null
            if (!uri.scheme.equals("https", ignoreCase = true)) return null
            val host = uri.host // null when there is no authority (https:foo)
            if (host.isNullOrBlank() || !host.contains('.') || uri.rawUserInfo != null) return null
            return s
        }

        /**
         * The narrow gate for project links: the URL must pass [safeUrl], the
         * host must be one of [PROJECT_HOSTS] exactly or a subdomain of one,
         * and no explicit port.
         */
        fun projectUrl(raw: String?): String? {
            val s = safeUrl(raw) ?: return null
            val uri = runCatching { URI(s) }.getOrNull() ?: return null
            // URI reports -1 only when no port is written, so even an explicit :443 is rejected.
            if (uri.port != -1) return null
            // The host is non-null here because safeUrl already required it; lowercasing makes the
            // host match case-insensitive.
            val host = uri.host.lowercase()
            // Matching ".$it" rather than a bare suffix keeps "evilworldmobile.net" out while
            // "app.worldmobile.net" passes.
            return PROJECT_HOSTS.firstOrNull { host == it || host.endsWith(".$it") }?.let { s }
        }

        /** Host of a URL without a leading "www.", or the URL itself when it cannot be parsed. */
        fun hostOf(url: String): String =
            runCatching { URI(url).host.removePrefix("www.") }.getOrDefault(url)

        /**
         * Base units for a tip amount: the amount string with its decimal
         * point moved six places, as a whole positive number. Null unless the
         * string is a valid amount that is exactly representable at six
         * decimals and strictly more than zero.
         */
        fun tipBaseUnits(amount: String): BigInteger? {
            if (!AMOUNT.matches(amount)) return null
            val units = runCatching {
                // For example, "1.5" becomes 1500000. AMOUNT caps decimals at six, so the exact
                // conversion cannot lose digits.
                BigDecimal(amount).movePointRight(6).toBigIntegerExact()
            }.getOrNull() ?: return null
            // Zero amounts such as "0" or "0.000000" pass the regex but are refused here.
            return if (units.signum() > 0) units else null
        }

        /** Localized string: plain string, or an object keyed by language tag. */
        private fun localized(value: Any?, lang: String): String = when (value) {
            is String -> value
            is JSONObject -> sequenceOf(lang, lang.substringBefore('-'), "en")
                .map { value.optString(it) }
                .firstOrNull { it.isNotBlank() }
                ?: value.keys().asSequence().map { value.optString(it) }.firstOrNull { it.isNotBlank() }
                ?: ""
            else -> ""
        }.trim()

        /** Bio paragraphs: a plain string (one paragraph) or an array of strings. */
        private fun paragraphs(value: Any?): List<String> = when (value) {
            is JSONArray -> (0 until value.length()).mapNotNull {
                // Blank entries are dropped before the cap of 8, so up to 8 non-empty paragraphs
                // survive.
                value.optString(it).trim().ifEmpty { null }
            }
            is String -> listOfNotNull(value.trim().ifEmpty { null })
            else -> emptyList()
        }.map { it.take(1200) }.take(8)

        /** Parses developer.json for one language. */
        @Throws(JSONException::class)
        fun parse(json: String, language: String = "en"): DeveloperInfo {
            val root = JSONObject(json)
            // Missing "projects" or "tip" sections act as empty, giving no links or presets.
            val projects = root.optJSONObject("projects") ?: JSONObject()
            val tip = root.optJSONObject("tip") ?: JSONObject()

            // Falls back to "bio" when "profileBio" is missing or empty;
            // bioFromProfile records which one was used.
            val loadedBio = paragraphs(root.opt("profileBio"))
            // An empty "profileBio" counts as missing, so "bio" is used instead.
            val bio = loadedBio.ifEmpty { paragraphs(root.opt("bio")) }

            // Invalid entries are skipped before take(6), so the cap counts only links that passed
            // every check.
            val links = projects.optJSONArray("links")?.let { arr ->
                (0 until arr.length()).mapNotNull { i ->
                    val o = arr.optJSONObject(i) ?: return@mapNotNull null
                    val url = projectUrl(o.optString("url")) ?: return@mapNotNull null
                    val title = localized(o.opt("title"), language).take(80)
                    // A link needs a title after localizing and trimming; its detail may be empty.
                    if (title.isEmpty()) return@mapNotNull null
                    Link(
                        id = o.optString("id").take(40),
                        title = title,
                        detail = localized(o.opt("detail"), language).take(160),
                        url = url,
                    )
                }
            }.orEmpty().take(6)

            val presets = tip.optJSONArray("presets")?.let { arr ->
                (0 until arr.length()).mapNotNull { i ->
                    val o = arr.optJSONObject(i) ?: return@mapNotNull null
                    val amount = o.optString("amount").trim()
                    // This is used only as a validity check; the preset keeps the trimmed amount
                    // string, not the base units.
                    tipBaseUnits(amount) ?: return@mapNotNull null
                    val emoji = o.optString("emoji").take(8)
                    val label = o.optString("label").trim().take(30)
                    if (label.isEmpty()) return@mapNotNull null
                    TipPreset(emoji = emoji, label = label, amount = amount)
                }
            }.orEmpty().take(6)

            // Only one leading "@" is removed before the USERNAME check; anything failing it falls
            // back.
            val username = root.optString("username").trim().removePrefix("@")

            // "draft" defaults to true when absent. Role may stay empty, while name and bio fall
            // back.
            return DeveloperInfo(
                draft = root.optBoolean("draft", true),
                name = root.optString("name").trim().take(80).ifEmpty { FALLBACK.name },
                username = if (USERNAME.matches(username)) username else FALLBACK.username,
                role = root.optString("role").trim().take(80),
                bio = bio.ifEmpty { FALLBACK.bio },
                bioFromProfile = loadedBio.isNotEmpty(),
                links = links,
                tipPresets = presets,
            )
        }
    }
}
