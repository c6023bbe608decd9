package com.renvotro.midnightmessenger.ui

import android.content.Context
import android.os.LocaleList
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * What Midnight learns, told two ways.
 *
 * A shelf of short steps first (each drawn with one of the [ARTS]), then an
 * app-versus-app table. The [Section.coming] line and one link out to the
 * longer privacy tricks page close the section.
 *
 * The wording lives in assets/loft-privacy.json instead of this file; every
 * translatable string is stored as an object keyed by language.
 */
object LoftPrivacy {

    data class Step(val id: String, val art: String, val title: String, val body: String)

    data class More(val link: String, val title: String, val body: String)

    data class Row(
        val id: String,
        val label: String,
        val note: String,
        val ip: String,
        val who: String,
        val what: String,
    )

    data class Table(
        val title: String,
        val subtitle: String,
        val ipLabel: String,
        val whoLabel: String,
        val whatLabel: String,
        val yes: String,
        val no: String,
        val partly: String,
        val rows: List<Row>,
    ) {
        /** The column word for one cell value. */
        fun word(value: String): String = when (value) {
            "yes" -> yes
            "partly" -> partly
            else -> no
        }
    }

    data class Section(
        val version: Int,
        val lastChecked: String,
        val title: String,
        val intro: String,
        val status: String,
        val steps: List<Step>,
        val table: Table?,
        val scope: String,
        val needs: String,
        val more: More?,
        val coming: String,
        val footer: String,
    )

    const val ASSET = "loft-privacy.json"

    /** The only link value accepted for the "more" block. */
    const val EXTRA_PRIVACY_TRICKS = "extra-privacy-tricks"

    /** Known step arts, in the order the steps are shown. */
    val ARTS = listOf("letter", "envelope", "firstLoft", "homeLoft", "tor")

    /**
     * Allowed cell values for the ip, who and what columns.
     */
    val VALUES = setOf("yes", "no", "partly")

    /**
     * A letter, then up to 40 letters, digits or hyphens, so ids are 1 to 41 characters long.
     */
    private val ID = Regex("^[A-Za-z][A-Za-z0-9-]{0,40}$")

    /**
     * Returned when the asset cannot be read or is not a JSON object.
     */
    val EMPTY = Section(
        version = 0, lastChecked = "", title = "", intro = "", status = "",
        steps = emptyList(), table = null, scope = "", needs = "", more = null, coming = "", footer = "",
    )

    /**
     * Pairs the language tag with the Section parsed for it.
     */
    private var cached: Pair<String, Section>? = null

    /** Read and parse the asset for the current locale; the result is cached per language tag. */
    fun load(context: Context): Section {
        val locales = context.resources.configuration.locales
        // An empty locale list falls back to the JVM default locale, so a language tag is always
        // available as the cache key.
        val language = (if (locales.isEmpty) null else locales[0])?.toLanguageTag() ?: Locale.getDefault().toLanguageTag()
        // Only one language is cached at a time, so switching locale back and forth re-reads and
        // re-parses the asset each time.
        cached?.let { (lang, section) -> if (lang == language) return section }
        // A missing or unreadable asset gives EMPTY, and that result is cached too, so it is not
        // retried until the language tag changes.
        val parsed = runCatching {
            context.applicationContext.assets.open(ASSET).bufferedReader().use { it.readText() }.let { parse(it, language) }
        }.getOrDefault(EMPTY)
        cached = language to parsed
        return parsed
    }

    /**
     * Parse the raw json and pick one language.
     *
     * Steps with an invalid id or an unknown art are dropped; of duplicate ids
     * only the first is kept.
     */
    fun parse(json: String, language: String? = null): Section {
        // Text that is not a JSON object yields EMPTY rather than throwing.
        val root = runCatching { JSONObject(json) }.getOrNull() ?: return EMPTY
        val language2 = MidnightUses.normalize(language)
        fun text(value: Any?): String? =
            MidnightUses.pick(value as? JSONObject, language2)

        val rawSteps = root.optJSONArray("steps") ?: JSONArray()
        val seen = HashSet<String>()
        val steps = (0 until rawSteps.length())
            .mapNotNull { i ->
                val o = rawSteps.optJSONObject(i) ?: return@mapNotNull null
                val id = (o.opt("id") as? String)?.takeIf { ID.matches(it) } ?: return@mapNotNull null
                // The art must be one of ARTS, which also makes the sort below total.
                val art = (o.opt("art") as? String)?.takeIf { it in ARTS } ?: return@mapNotNull null
                // A step is dropped when its title or body has no text for the chosen language.
                Step(id, art, text(o.opt("title")) ?: return@mapNotNull null, text(o.opt("body")) ?: return@mapNotNull null)
            }
            .filter { seen.add(it.id) }
            // Steps follow the order of ARTS.
            .sortedBy { ARTS.indexOf(it.art) }

        val moreObj = root.optJSONObject("more")
        val more = moreObj
            ?.let { o -> (o.opt("link") as? String)?.takeIf { it == EXTRA_PRIVACY_TRICKS } }
            ?.let { link -> More(link, text(moreObj?.opt("title")) ?: return@let null, text(moreObj?.opt("body")) ?: "") }

        return Section(
            version = root.optInt("version", 0),
            lastChecked = root.optString("lastChecked"),
            title = text(root.opt("title")) ?: "",
            intro = text(root.opt("intro")) ?: "",
            status = text(root.opt("status")) ?: "",
            steps = steps,
            table = table(root.optJSONObject("table"), ::text),
            scope = text(root.opt("scope")) ?: "",
            needs = text(root.opt("needs")) ?: "",
            more = more,
            coming = text(root.opt("coming")) ?: "",
            footer = text(root.opt("footer")) ?: "",
        )
    }

    /**
     * The grid, or null when the block is absent, has no valid rows or lacks
     * a required label.
     */
    private fun table(t: JSONObject?, text: (Any?) -> String?): Table? {
        t ?: return null
        val columns = t.optJSONObject("columns") ?: return null
        val values = t.optJSONObject("values") ?: return null
        val seen = HashSet<String>()
        val rows = (0 until (t.optJSONArray("rows") ?: JSONArray()).length())
            .mapNotNull { i ->
                val o = t.optJSONArray("rows")?.optJSONObject(i) ?: return@mapNotNull null
                val id = (o.opt("id") as? String)?.takeIf { ID.matches(it) } ?: return@mapNotNull null
                // A row with any cell outside VALUES is dropped whole, so word() only ever sees
                // these three values.
                val ip = (o.opt("ip") as? String)?.takeIf { it in VALUES } ?: return@mapNotNull null
                val who = (o.opt("who") as? String)?.takeIf { it in VALUES } ?: return@mapNotNull null
                val what = (o.opt("what") as? String)?.takeIf { it in VALUES } ?: return@mapNotNull null
                Row(id, text(o.opt("label")) ?: return@mapNotNull null, text(o.opt("note")) ?: "", ip, who, what)
            }
            .filter { seen.add(it.id) }
        // With no valid rows the table is null even when every label is present.
        if (rows.isEmpty()) return null
        return Table(
            title = text(t.opt("title")) ?: return null,
            subtitle = text(t.opt("subtitle")) ?: "",
            ipLabel = text(columns.opt("ip")) ?: return null,
            whoLabel = text(columns.opt("who")) ?: return null,
            whatLabel = text(columns.opt("what")) ?: return null,
            yes = text(values.opt("yes")) ?: return null,
            no = text(values.opt("no")) ?: return null,
            partly = text(values.opt("partly")) ?: return null,
            rows = rows,
        )
    }
}
