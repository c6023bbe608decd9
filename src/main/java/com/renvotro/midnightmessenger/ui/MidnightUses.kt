package com.renvotro.midnightmessenger.ui

import android.content.Context
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Use-case page content, parsed from the single bundled multilingual asset [ASSET]. Every
 * human string in it is a `{lang: string}` map with English (`en`) as the required floor;
 * other languages are picked by the current UI language and fall back to English.
 */
object MidnightUses {

    const val ASSET = "midnight-uses.json"

    const val AGE_CHECK = "age-check"

    /** Group ids in presentation order. */
    val GROUPS = listOf("today", "built", "planned", "never")

    /** The closed set of illustrations the page knows; an unknown/missing `art` falls back to
     *  "none" rather than dropping the item. */
    val ARTS = setOf("chain", "battery", "letter", "none")

    private val ID = Regex("^[a-z0-9][a-z0-9-]{0,40}$")
    private const val MAX_TEXT = 600

    /** One use case. */
    data class Item(
        val id: String,
        /** One of [GROUPS]. */
        val group: String,
        /** One of [ARTS]. */
        val art: String,
        /** Shown only when the wallet is enabled (see [inThisBuild]). */
        val wallet: Boolean,
        /** Resolved for the current UI language, falling back to English. */
        val title: String,
        val body: String,
        /** null = no caption. */
        val caption: String? = null,
    ) {
        /** Wallet items are available only when the wallet is enabled. */
        fun inThisBuild(walletEnabled: Boolean): Boolean = !wallet || walletEnabled
    }

    data class Group(val id: String, val chip: String, val sub: String, val items: List<Item>)

    /** The two panels of the explainer, plus an optional note. */
    data class Explainer(
        val title: String,
        val publicLabel: String, val publicBody: String,
        val shieldedLabel: String, val shieldedBody: String,
        val note: String,
    )

    data class Section(
        val version: Int,
        val lastChecked: String,
        val bottomTitle: String,
        val bottomBody: String,
        val intro: String,
        val groups: List<Group>,
        val explainer: Explainer?,
        val ageTitle: String,
        val ageBody: String,
        val footer: List<String>,
    ) {
        /** All items across the groups, in group order. */
        val items: List<Item> get() = groups.flatMap { it.items }
        fun group(id: String): Group? = groups.firstOrNull { it.id == id }
    }

    /** Returned when the asset is missing or can't be parsed. */
    val EMPTY = Section(0, "", "", "", "", emptyList(), null, "", "", emptyList())

    /** One cache slot keyed by UI language tag; dropped the moment the language changes. */
    private var cached: Pair<String, Section>? = null

    /** Resolves the asset for the current configuration locale, cached per language. */
    fun load(context: Context): Section {
        // An empty locale list falls back to the JVM default locale.
        val lang = context.resources.configuration.locales.takeUnless { it.isEmpty }
            ?.get(0)?.toLanguageTag() ?: Locale.getDefault().toLanguageTag()
        val hit = cached
        if (hit != null && hit.first == lang) return hit.second
        val section = runCatching {
            val text = context.applicationContext.assets.open(ASSET)
                .bufferedReader().use { it.readText() }
            parse(text, lang)
        }.getOrDefault(EMPTY)
        cached = lang to section
        return section
    }

    /**
     * Parses the asset for UI language [language] (a BCP-47 tag, or null for English).
     * Forgiving: an item with an invalid `id`, an unknown group or a missing English title/body
     * is dropped, as are later items repeating an id; unknown `art` falls back to "none".
     * Unparseable JSON yields [EMPTY].
     */
    fun parse(json: String, language: String? = null): Section {
        val root = runCatching { JSONObject(json) }.getOrNull() ?: return EMPTY
        val lang = normalize(language)
        // A value that is not a `{lang: string}` object yields null.
        fun text(value: Any?): String? = pick(value as? JSONObject, lang)
        val itemsJson = root.optJSONArray("items") ?: JSONArray()
        val allItems = (0 until itemsJson.length())
            .mapNotNull { item(itemsJson.optJSONObject(it), lang) }.distinctBy { it.id }
        val groupsJson = root.optJSONArray("groups") ?: JSONArray()
        val groupsById = (0 until groupsJson.length())
            .mapNotNull { groupsJson.optJSONObject(it) }.associateBy { it.optString("id") }
        // Group order always follows GROUPS, not the asset. A group with no usable chip is
        // dropped, and its items then disappear from Section.items too.
        val groups = GROUPS.mapNotNull { gid ->
            val g = groupsById[gid] ?: return@mapNotNull null
            Group(gid, text(g.opt("chip")) ?: return@mapNotNull null,
                text(g.opt("sub")) ?: "",
                allItems.filter { it.group == gid })
        }
        val bottomLine = root.optJSONObject("bottomLine")
        val ageNote = root.optJSONObject("ageNote")
        // The explainer is all-or-nothing except for note. A single missing panel string makes it
        // null.
        val explainer = root.optJSONObject("explainer")?.let {
            Explainer(
                title = text(it.opt("title")) ?: return@let null,
                publicLabel = text(it.opt("publicLabel")) ?: return@let null,
                publicBody = text(it.opt("publicBody")) ?: return@let null,
                shieldedLabel = text(it.opt("shieldedLabel")) ?: return@let null,
                shieldedBody = text(it.opt("shieldedBody")) ?: return@let null,
                note = text(it.opt("note")) ?: "",
            )
        }
        val footerJson = root.optJSONArray("footer") ?: JSONArray()
        return Section(
            version = root.optInt("version", 0),
            lastChecked = root.optString("lastChecked"),
            bottomTitle = text(bottomLine?.opt("title")) ?: "",
            bottomBody = text(bottomLine?.opt("body")) ?: "",
            intro = text(root.opt("intro")) ?: "",
            groups = groups,
            explainer = explainer,
            ageTitle = text(ageNote?.opt("title")) ?: "",
            ageBody = text(ageNote?.opt("body")) ?: "",
            footer = (0 until footerJson.length()).mapNotNull { text(footerJson.opt(it)) },
        )
    }

    private fun item(o: JSONObject?, lang: String?): Item? {
        if (o == null) return null
        // A non-string id, such as a number, is rejected. The regex allows 1–41 characters that
        // start with a lowercase letter or digit.
        val id = (o.opt("id") as? String)?.takeIf { ID.matches(it) } ?: return null
        val group = (o.opt("group") as? String)?.takeIf { it in GROUPS } ?: return null
        return Item(
            id = id,
            group = group,
            title = pick(o.optJSONObject("title"), lang) ?: return null,
            body = pick(o.optJSONObject("body"), lang) ?: return null,
            art = (o.opt("art") as? String)?.takeIf { it in ARTS } ?: "none",
            wallet = o.opt("wallet") == true,
            caption = pick(o.optJSONObject("caption"), lang),
        )
    }

    /** Normalizes a BCP-47-ish tag into the asset's string-key space (lowercased, `_`→`-`, and
     *  the canonical Indonesian code `id`, so an Android-reported legacy `in` resolves to it). */
    internal fun normalize(language: String?): String? {
        // A blank or whitespace-only tag becomes null, which means English.
        val base = language?.trim()?.replace('_', '-')?.lowercase(Locale.ROOT)?.ifEmpty { null }
            ?: return null
        // Legacy "in" / "in-ID" → canonical "id" / "id-ID".
        val canon = if (base == "in" || base.startsWith("in-")) "id" + base.drop(2) else base
        return canon
    }

    /** Picks the value for [lang] from a `{lang: string}` map: exact tag, then base language,
     *  then English. Null when the English value is missing, blank or longer than [MAX_TEXT]. */
    internal fun pick(texts: JSONObject?, lang: String?): String? {
        fun clean(value: Any?): String? =
            (value as? String)?.trim()?.takeIf { it.isNotEmpty() && it.length <= MAX_TEXT }
        if (texts == null) return null
        // English is checked first and gates the whole map. A map with a valid translation but no
        // usable English still returns null.
        val en = clean(texts.opt("en")) ?: return null
        if (lang == null) return en
        val keys = texts.keys().asSequence().toList()
        // Keys are lowercased to match the normalized tag, so "pt-BR" in the asset is found for a
        // UI tag of "pt-br". If several keys match, the first in iteration order wins.
        keys.firstOrNull { it.lowercase(Locale.ROOT) == lang }
            ?.let { clean(texts.opt(it)) }?.let { return it }
        val base = lang.substringBefore('-')
        // This is the base-language fallback. For example, "pt-br" with keys {en, pt-PT} misses
        // the exact match, then takes "pt-PT" because both share the base "pt".
        keys.firstOrNull { it.lowercase(Locale.ROOT).substringBefore('-') == base }
            ?.let { clean(texts.opt(it)) }?.let { return it }
        return en
    }
}
