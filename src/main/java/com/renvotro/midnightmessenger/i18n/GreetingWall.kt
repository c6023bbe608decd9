package com.renvotro.midnightmessenger.i18n

import android.content.Context
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Cher Ami wall — a data-driven greeting surface, one polite way of saying
 * hello in many languages.
 *
 * The wall is drawn from a JSON asset, so greetings can be added by editing one
 * file. A tap either switches the app into that greeting's language or, when
 * there is no such app language, falls back to the first supported one.
 */
object GreetingWall {

    const val ASSET = "greetings.json"

    /** The floor the wall must not dip below — a typo in one language must never blank the corner. */
    val FALLBACK = Wall(
        version = 0,
        lead = "Cher Ami",
        leadSub = "dear friend",
        greetings = listOf(
            Greeting("en", "dear friend", "English", "English", false, "en"),
            Greeting("fr", "cher ami", "Français", "French", false, "fr"),
            Greeting("es", "querido amigo", "Español", "Spanish", false, "es"),
            Greeting("pt-BR", "querido amigo", "Português", "Portuguese", false, "pt-BR"),
            Greeting("ar", "صديقي العزيز", "العربية", "Arabic", true, "ar"),
            Greeting("ru", "дорогой друг", "Русский", "Russian", false, "ru"),
            Greeting("fa", "دوست عزیز", "فارسی", "Persian", true, "fa"),
            Greeting("tr", "sevgili dostum", "Türkçe", "Turkish", false, "tr"),
            Greeting("id", "sahabat terkasih", "Bahasa Indonesia", "Indonesian", false, "id"),
            Greeting("ja", "親愛なる友へ", "日本語", "Japanese", false, "ja"),
            Greeting("hi", "प्रिय मित्र", "हिन्दी", "Hindi", false, "hi"),
            Greeting("de", "lieber Freund", "Deutsch", "German", false, "de"),
            Greeting("ko", "친애하는 친구", "한국어", "Korean", false, "ko"),
            Greeting("zh-Hans", "亲爱的朋友", "简体中文", "Chinese (Simplified)", false, "zh-Hans"),
            Greeting("vi", "bạn thân mến", "Tiếng Việt", "Vietnamese", false, "vi"),
            Greeting("uk", "дорогий друже", "Українська", "Ukrainian", false, "uk"),
            Greeting("bg", "скъпи приятелю", "Български", "Bulgarian", false, "bg")
        )
    )

    /** One hello on the wall. */
    data class Greeting(
        /** Locale tag of `text` — a BCP-47 language tag, not one of our [AppLanguage] tags. */
        val tag: String,
        val text: String,
        /** The language, *in itself* — always its own name. */
        val endonym: String,
        /** The language's name in English, so anyone can read the wall. */
        val english: String,
        val rightToLeft: Boolean,
        /** The app language this hello belongs to, or null when the app has no such language. */
        val appLanguage: String?,
        /** Whether the entry still awaits review by a fluent speaker. */
        val review: Boolean = false,
        /** What a reviewer should know; empty by default. */
        val note: String = ""
    ) {
        /** True when there is a supported app language behind the hello. */
        val offered: Boolean get() = appLanguage != null

        /** The hello followed by the language's English name. */
        val spoken: String get() = "$text, $english"
    }

    /**
     * When built by parse, greetings is never empty.
     */
    data class Wall(
        val version: Int,
        val lead: String,
        val leadSub: String,
        val greetings: List<Greeting>
    )

    /** Shape a greeting's locale tag must have — BCP-47-ish. */
    private val TAG = Regex("^[A-Za-z]{2,3}(-[A-Za-z0-9]{2,8})*$")

    /** Longest a single string may run before it stops being a greeting and takes up a wall. */
    private const val MAX_TEXT = 60

    /** Never throws: a missing or unreadable asset degrades to [FALLBACK]. */
    fun load(context: Context): Wall = runCatching {
        // use closes the reader even when reading fails.
        val json = context.applicationContext.assets.open(ASSET)
            .bufferedReader(Charsets.UTF_8).use { it.readText() }
        parse(json)
    }.getOrDefault(FALLBACK)

    /**
     * Validate liberally, render quietly. A greeting that does not parse is
     * skipped with its neighbours intact, so one bad row never costs the rest.
     */
    fun parse(json: String): Wall {
        // Malformed JSON replaces the whole wall with FALLBACK; only well-formed files get the
        // row-by-row skipping.
        val root = runCatching { JSONObject(json) }.getOrNull() ?: return FALLBACK
        val lead = root.optJSONObject("lead")
        // optString yields "" for a missing key, so an absent lead falls back just like an empty
        // one.
        val leadText = lead?.optString("text")?.trim()
            ?.takeIf { it.isNotEmpty() && it.length <= MAX_TEXT } ?: FALLBACK.lead
        val leadSub = lead?.optString("sub")?.trim()
            ?.takeIf { it.isNotEmpty() && it.length <= MAX_TEXT } ?: FALLBACK.leadSub
        val array = root.optJSONArray("greetings") ?: JSONArray()
        // Non-object items come back null from optJSONObject, and entry skips them.
        val parsed = (0 until array.length()).mapNotNull { entry(array.optJSONObject(it)) }
            // One hello per tag, compared case-insensitively; the first one wins.
            .distinctBy { it.tag.lowercase(Locale.ROOT) }
            .ifEmpty { return FALLBACK }
        // A missing version reads as 0, the same as FALLBACK's.
        return Wall(version = root.optInt("version", 0), lead = leadText, leadSub = leadSub, greetings = parsed)
    }

    /**
     * Only real JSON strings count; a number or boolean is rejected rather than turned into text.
     * The length cap applies after trimming.
     */
    private fun entryText(obj: JSONObject, key: String): String? =
        (obj.opt(key) as? String)?.trim()?.takeIf { it.isNotEmpty() && it.length <= MAX_TEXT }

    private fun entry(o: JSONObject?): Greeting? {
        if (o == null) return null
        // The tag shape is checked after trimming and the length cap.
        val tag = entryText(o, "tag")?.takeIf { TAG.matches(it) } ?: return null
        val text = entryText(o, "text") ?: return null
        val endonym = entryText(o, "endonym") ?: return null
        val english = entryText(o, "english") ?: return null
        // No defaulting: a row that forgets which way it reads is broken, and a
        // broken row is skipped like any other.
        val rightToLeft = when (o.opt("dir")) {
            "rtl" -> true
            "ltr" -> false
            else -> return null
        }
        // Not trimmed: the code must equal a supported tag exactly. An unknown code keeps the row
        // but leaves it without an app language.
        val app = (o.opt("appLanguage") as? String)
            ?.takeIf { code -> AppLanguage.SUPPORTED.any { it.tag == code } }
        return Greeting(
            tag = tag,
            text = text,
            endonym = endonym,
            english = english,
            rightToLeft = rightToLeft,
            appLanguage = app,
            review = o.optBoolean("review", false),
            note = (o.opt("note") as? String).orEmpty()
        )
    }

    /** What a tap had to say. */
    sealed interface Tap {
        /** The app speaks that language — step into it. */
        data class Switch(val language: AppLanguage.Language) : Tap

        /** No app language for that hello — carries the first supported language instead. */
        data class NotYet(val english: AppLanguage.Language) : Tap
    }

    /**
     * A tap switches only to a language listed in [AppLanguage.SUPPORTED];
     * anything else falls back to the first supported language.
     */
    fun tap(greeting: Greeting): Tap {
        val language = AppLanguage.SUPPORTED.firstOrNull { it.tag == greeting.appLanguage }
        // SUPPORTED must not be empty, or first() throws. A greeting with no app language always
        // ends as NotYet.
        return if (language != null) Tap.Switch(language) else Tap.NotYet(AppLanguage.SUPPORTED.first())
    }

    /**
     * The greeting belonging to the selected app language, or null when the tag
     * resolves to no language or no greeting carries it.
     */
    fun selected(wall: Wall, selectedTag: String?): Greeting? {
        val language = AppLanguage.find(selectedTag) ?: return null
        return wall.greetings.firstOrNull { it.appLanguage == language.tag }
    }

    /**
     * The hellos matching the phone's languages, in the phone's own order and
     * without repeats, followed by every other hello in wall order.
     */
    fun ordered(wall: Wall, phone: List<String>): List<Greeting> {
        // The set drops repeats while keeping first position: "en-US" then "en-GB" both resolve to
        // "en", which is lifted once, in first place.
        val lifted = phone.mapNotNull { matchFor(wall.greetings, it) }.toCollection(LinkedHashSet())
        // Data-class equality; parse keeps one row per tag, so equal rows do not appear twice
        // here.
        return lifted.toList() + wall.greetings.filter { it !in lifted }
    }

    /**
     * One phone tag, one wall hello. Deterministic and deliberately small:
     * exact tag, then known aliases, then the language alone.
     */
    fun matchFor(greetings: List<Greeting>, phoneTag: String?): Greeting? {
        if (phoneTag == null) return null
        // "en_US" gives ["en", "us"]; a blank or all-separator tag gives no parts and returns null
        // below.
        val parts = phoneTag.replace('_', '-').lowercase(Locale.ROOT).split('-').filter { it.isNotEmpty() }
        val primary = parts.firstOrNull() ?: return null
        // Compares the whole normalised phone tag, so "pt_BR" becomes "pt-br" and matches the
        // "pt-BR" row exactly.
        greetings.firstOrNull { it.tag.lowercase(Locale.ROOT) == parts.joinToString("-") }?.let { return it }
        // Aliases run only after the exact match fails, so a wall row tagged "zh-TW" or "nb" still
        // wins over its alias.
        val alias = when (primary) {
            // A Chinese tag says which writing it wants; the bare language does
            // not, so the common locales name both trees directly.
            "zh" -> when {
                "hant" in parts || parts.any { it == "tw" || it == "hk" || it == "mo" } -> "zh-hant"
                else -> "zh-hans"
            }
            // Retired or alternative spellings that phones still report.
            "tl" -> "fil"
            "ji" -> "yi"
            "iw" -> "he"
            "in" -> "id"
            "nb", "nn" -> "no"
            else -> null
        }
        alias?.let { tag -> greetings.firstOrNull { it.tag.lowercase(Locale.ROOT) == tag } }?.let { return it }
        // Last resort: the first row sharing the primary language. "pt-PT" has no exact row, so it
        // lands on "pt-BR"; with the fallback wall, "zh-hant" finds no row and "zh-TW" ends here
        // on "zh-Hans".
        return greetings.firstOrNull { it.tag.lowercase(Locale.ROOT).substringBefore('-') == primary }
    }
}
