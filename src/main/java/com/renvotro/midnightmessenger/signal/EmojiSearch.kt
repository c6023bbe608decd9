package com.renvotro.midnightmessenger.signal

import android.content.Context
import java.text.Normalizer
import java.util.LinkedHashMap
import org.json.JSONObject

/**
 * Search for the emoji keyboard, over per-language emoji names read from an asset.
 *
 * A query finds emoji whose names contain every word of the query. Emoji with a name, or a word of a
 * name, starting with the query's first word come first; the rest follow, each group in keyboard order.
 */
object EmojiSearch {

    /** emoji → language tag → keywords. */
    class Table(val names: Map<String, Map<String, List<String>>>) {

        /** The first name of an emoji in the given language, or null when it has none at all. */
        fun name(emoji: String, language: String): String? = keywords(emoji, language).firstOrNull()

        /** The names an emoji carries, used both for display and for matching. Falls back from the exact
         *  language to its base language, then to any variant of that base, then to the "" entry. */
        private fun keywords(emoji: String, language: String): List<String> {
            val perLanguage = names[emoji] ?: return emptyList()
            perLanguage[language]?.let { return it }
            perLanguage[language.substringBefore('-')]?.let { return it }
            perLanguage.entries.firstOrNull { it.key.substringBefore('-') == language.substringBefore('-') }
                ?.let { return it.value }
            return perLanguage[""] ?: emptyList()
        }

        fun search(query: String, offered: List<String>, language: String): List<String> {
            val folded = fold(query)
            val words = folded.split(*charArrayOf()).filter { it.isNotEmpty() }
            if (words.isEmpty()) return offered.take(MAX_RESULTS)
            // The raw text too: a typed emoji matches itself.
            val raw = query.trim()
            val literal = ArrayList<String>()
            val byWord = ArrayList<String>()
            for (emoji in offered.distinct()) {
                if (emoji == raw) { literal.add(emoji); continue }
                val all = keywords(emoji, language) + (names[emoji]?.get("") ?: emptyList())
                val folds = all.map { fold(it) }
                // Every word of the query has to appear inside some name.
                if (!words.all { word -> folds.any { word in it } }) continue
                val head = words.first()
                if (folds.any { it.startsWith(head) || it.split(*charArrayOf()).any { word -> word.startsWith(head) } })
                    literal.add(emoji) else byWord.add(emoji)
            }
            return (literal + byWord).take(MAX_RESULTS)
        }
    }

    /** The empty table, used when the dataset is missing or does not parse. */
    val EMPTY = Table(emptyMap())

    /** The asset holding the emoji names. */
    const val ASSET = "emoji-names.json"

    /** Normalizes text for matching: decomposed, cleaned up and lower-cased. */
    fun fold(text: String): String =
        Normalizer.normalize(text, Normalizer.Form.NFKD)
            .replace("".toRegex(), "")
            .lowercase()
            .replace(Regex(""), " ").trim()

    /** Search shows at most this many emoji. */
    const val MAX_RESULTS = 48

    @Volatile
    private var cached: Table? = null

    fun parse(json: String): Table = runCatching {
        val root = JSONObject(json).getJSONObject("")
        val map = LinkedHashMap<String, Map<String, List<String>>>()
        for (emoji in root.keys()) {
            val entry = root.optJSONObject(emoji) ?: continue
            val names = LinkedHashMap<String, List<String>>()
            for (key in entry.keys()) {
                // Only array-valued fields with at least one non-blank word are kept.
                val words = entry.optJSONArray(key) ?: continue
                val list = (0 until words.length())
                    .mapNotNull { words.optString(it).trim().ifEmpty { null } }
                if (list.isNotEmpty()) names[key] = list
            }
            if (names.isNotEmpty()) map[emoji] = names
        }
        Table(map)
    }.getOrDefault(EMPTY)

    /** Reads and parses the asset once, then serves the cached table. */
    fun load(context: Context): Table = cached ?: runCatching {
        val json = context.applicationContext.assets.open(ASSET)
            .bufferedReader(Charsets.UTF_8).use { it.readText() }
        parse(json)
    }.getOrDefault(EMPTY).also { cached = it }

}
