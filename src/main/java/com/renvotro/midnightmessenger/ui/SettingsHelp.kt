package com.renvotro.midnightmessenger.ui

import android.content.Context
import android.os.LocaleList
import java.util.Locale
import org.json.JSONObject

/**
 * Help text for each setting, read from a bundled JSON asset. Every entry carries a title,
 * what the setting does, what it gains you and what you give up.
 *
 * The UI renders exactly this and invents nothing: the parser keeps only entries whose key
 * passes [KEY] and whose texts are all present, so removing an entry removes its button cleanly.
 */
object SettingsHelp {

    const val ASSET = "settings-help.json"

    data class Answer(val key: String, val title: String, val what: String, val gain: String, val giveUp: String)
    data class Labels(val action: String, val gain: String, val giveUp: String, val close: String)
    data class HelpSet(val version: Int, val labels: Labels?, val answers: Map<String, Answer>) {
        /**
         * Without labels no answer is returned, even for keys present in answers.
         */
        fun answer(key: String): Answer? = labels?.let { answers[key] }
    }

    private var cached: Pair<String, HelpSet>? = null

    /**
     * A lowercase letter, then up to 40 of a-z, 0-9 or underscore: at most 41 characters.
     */
    private val KEY = Regex("^[a-z][a-z0-9_]{0,40}$")

    /** The setting keys the UI knows. */
    val KEYS = listOf(
        "read_receipts", "typing", "hide_ip", "sealed_sender",
        "delay_sends", "cover_traffic", "offline_mesh",
        "vibrations", "quiet_hours", "undo_send",
    )

    val EMPTY = HelpSet(0, null, emptyMap())

    fun load(context: Context): HelpSet {
        // An empty locale list falls back to the JVM default locale.
        val locales: LocaleList? = context.resources.configuration.locales.takeIf { !it.isEmpty() }
        val locale = locales?.get(0)?.toLanguageTag() ?: Locale.getDefault().toLanguageTag()
        // One set is cached per language tag, so a locale switch rereads the asset.
        cached?.let { if (it.first == locale) return it.second }
        // Any read or parse failure gives EMPTY, which is then cached for this locale too.
        val set = runCatching {
            val text = context.applicationContext.assets.open("settings-help.json")
                .bufferedReader().use { it.readText() }
            parse(text, locale)
        }.getOrElse { EMPTY }
        cached = locale to set
        return set
    }

    /** Pure parser over the asset's JSON. */
    fun parse(json: String, language: String? = null): HelpSet {
        // Malformed JSON yields EMPTY instead of throwing.
        val root = runCatching { JSONObject(json) }.getOrElse { return EMPTY }
        val locale = MidnightUses.normalize(language)

        val labels = root.optJSONObject("labels")?.let { l ->
            // A missing label leaves labels null, so answer() returns nothing.
            val action = pick(l.opt("action"), locale)
            val gain = pick(l.opt("gain"), locale)
            val giveUp = pick(l.opt("giveUp"), locale)
            val close = pick(l.opt("close"), locale)
            if (action == null || gain == null || giveUp == null || close == null) null
            else Labels(action, gain, giveUp, close)
        }

        val answers = mutableMapOf<String, Answer>()
        root.optJSONArray("answers")?.let { list ->
            for (i in 0 until list.length()) {
                val a = list.optJSONObject(i) ?: continue
                val key = (a.opt("key") as? String)?.takeIf { KEY.matches(it) } ?: continue
                // The first complete entry for a key wins. An earlier incomplete one is skipped,
                // so it doesn't block a later duplicate.
                if (key in answers) continue
                // All four texts are required, or the key is skipped.
                val answer = Answer(
                    key = key,
                    title = pick(a.opt("title"), locale) ?: continue,
                    what = pick(a.opt("what"), locale) ?: continue,
                    gain = pick(a.opt("gain"), locale) ?: continue,
                    giveUp = pick(a.opt("giveUp"), locale) ?: continue,
                )
                answers[key] = answer
            }
        }
        // A missing or non-numeric version becomes 0.
        return HelpSet(root.optInt("version", 0), labels, answers)
    }

    /**
     * Any node that isn't a JSON object, such as a bare string, reaches pick as null.
     */
    private fun pick(node: Any?, locale: String?): String? = MidnightUses.pick(node as? JSONObject, locale)
}
