package com.renvotro.midnightmessenger.ui

import android.content.Context
import java.util.Locale
import org.json.JSONObject

/**
 * The feature tour content, read from the bundled `welcome-tour.json` asset.
 *
 * Parsing is defensive: malformed entries are skipped, unknown `art` keys fall back to a default,
 * unknown `try.target` keys drop the try link, and missing fields take the in-app [FALLBACK] values.
 */
data class WelcomeTour(
    /** Content version of the slide set. */
    val version: Int,
    /** Publisher shown by the author ring (`author.name`). */
    val authorName: String,
    /** Short label under the author ring (`author.label`). */
    val authorLabel: String,
    /** Author-ring card title (`author.ringTitle`). */
    val ringTitle: String,
    /** Optional "learn more" URL, or null. */
    val learnMoreUrl: String?,
    /** The in-chat conversational prompt. */
    val prompt: Prompt,
    /** The ordered slide deck (already validated/filtered). */
    val slides: List<Slide>,
    /** Intro-card content; falls back to the in-app Intro when omitted. */
    val intro: Intro = Intro.FALLBACK,
) {
    /** Slides shown on [platform]: untargeted or targeted at it, and wallet-gated ones only when [wallet]. */
    fun slidesFor(platform: String, wallet: Boolean): List<Slide> =
        slides.filter {
            (it.platforms.isEmpty() || platform in it.platforms) &&
                (it.requires == null || (it.requires == REQUIRES_WALLET && wallet))
        }

    /**
     * When built by parse, fields are capped at 60, 200, 30 and 30 characters, and blanks take
     * FALLBACK text.
     */
    data class Prompt(val title: String, val body: String, val button: String, val dismiss: String)

    /** One tour card. */
    data class Slide(
        val id: String,
        /** Illustration key, one of [ARTS]. */
        val art: String,
        val title: String,
        val body: String,
        val tag: String?,
        val tryIt: TryIt?,
        /** Platforms this slide targets (`android`, `ios`); empty = show everywhere. */
        val platforms: Set<String>,
        val requires: String?,
        val link: Boolean,
        /** Optional comparison chart; null = plain text/link card. */
        val compare: Compare? = null,
    )

    /** Small comparison table: column headers plus labelled rows with one value per column. */
    data class Compare(val columns: List<String>, val rows: List<Row>) {
        /**
         * values.size always equals the parent's column count when built by parseCompare.
         */
        data class Row(val label: String, val values: List<String>)
    }

    /** A deep link to one of [TARGETS]. */
    data class TryIt(val label: String, val target: String)

    /** Intro cards; parsing never yields an empty [cards] list. */
    data class Intro(val cards: List<Slide>, val next: String, val start: String, val skip: String) {
        /** Cards visible for the given wallet availability. */
        fun cardsFor(wallet: Boolean): List<Slide> =
            cards.filter { it.requires == null || (it.requires == REQUIRES_WALLET && wallet) }

        companion object {
            /**
             * With no wallet, cardsFor(false) yields only the first two cards.
             */
            val FALLBACK = Intro(
                cards = listOf(
                    Slide(
                        "private", "lock", "Encrypted by default",
                        "Chats and calls are end-to-end encrypted. No phone number needed.",
                        null, null, emptySet(), null, false,
                    ),
                    Slide(
                        "people", "invite", "Bring your people",
                        "Share your link or QR code. Join communities you care about.",
                        null, null, emptySet(), null, false,
                    ),
                    // Gated to builds with a wallet.
                    Slide(
                        "test-payments", "coin", "Payments are a test for now",
                        "The wallet uses a test network. Test tokens have no real value. An independent audit comes before launch.",
                        null, null, emptySet(), REQUIRES_WALLET, false,
                    ),
                ),
                next = "Next", start = "Start chatting", skip = "Skip tour",
            )
        }
    }

    companion object {
        /** platforms values honored by slides. */
        const val PLATFORM_ANDROID = "android"
        /**
         * Platform values are compared exactly, so "Android" is discarded during parsing.
         */
        const val PLATFORM_IOS = "ios"

        /** The only requires value slides may carry. */
        const val REQUIRES_WALLET = "wallet"

        /** Asset path of the on-device tour file. */
        const val ASSET = "welcome-tour.json"

        /** Memoized parse of the asset, keyed by the device locale tag it was resolved for.
         *  Keying on the locale means a language change re-parses instead of serving stale
         *  translations. Two threads may both parse; the last write wins. */
        @Volatile private var cached: Pair<String, WelcomeTour>? = null

        fun load(context: Context): WelcomeTour {
            // The device locale drives translation pickup (matched against the asset's
            // translations map) and keys the memo so a language change re-resolves.
            val language = context.resources.configuration.locales.takeUnless { it.isEmpty }
                ?.get(0)?.toLanguageTag() ?: Locale.getDefault().toLanguageTag()
            // Returns the memo only for the same locale tag; any other tag re-reads the asset.
            cached?.let { (forLanguage, tour) -> if (forLanguage == language) return tour }
            // Covers a missing asset, read errors and the JSONException that parse throws on
            // malformed JSON. Each of these yields FALLBACK instead of propagating.
            val tour = runCatching {
                context.applicationContext.assets.open(ASSET)
                    .bufferedReader().use { it.readText() }.let { parse(it, language) }
            }.getOrDefault(FALLBACK)
            // A failed read or parse stores FALLBACK too, so it is not retried until the locale
            // tag changes.
            cached = language to tour
            return tour
        }

        /**
         * Resolve the `translations.<locale>` overlay for a device [language] tag, or null when
         * there is none. Matching is case-insensitive and degrades gracefully: exact tag
         * (`pt-BR`), then base language (`pt`), with the pre-ISO `in` code mapped to `id`.
         */
        internal fun translationFor(root: JSONObject, language: String?): JSONObject? {
            val translations = root.optJSONObject("translations") ?: return null
            // Normalises "pt_BR " to "pt-br". The lookup keys are case-sensitive JSON keys, so
            // translation map keys must be written lowercase to match.
            val full = language?.trim()?.replace('_', '-')?.lowercase()?.takeIf { it.isNotEmpty() } ?: return null
            // For "in-ID" the exact lookup uses "in-id" and the base lookup uses "id".
            val base = full.substringBefore('-').let { if (it == "in") "id" else it }
            // The exact tag wins over the base language. When neither key exists, the asset's own
            // strings are used unchanged.
            return translations.optJSONObject(full) ?: translations.optJSONObject(base)
        }

        /** Overlay the non-blank translated value for [key] onto [target] (fallback = English). */
        private fun putTranslated(target: JSONObject, source: JSONObject, key: String) {
            (source.opt(key) as? String)?.takeIf { it.isNotBlank() }?.let { target.put(key, it) }
        }

        /**
         * Merge a translation [t] (the `translations.<locale>` object) over [root] in place, by
         * `id` for slides/intro cards. Compare columns/rows merge by position. Structure (arts,
         * targets, gating) is never taken from the translation.
         */
        private fun applyTranslation(root: JSONObject, t: JSONObject) {
            t.optJSONObject("author")?.let { ta ->
                val author = root.optJSONObject("author") ?: JSONObject().also { root.put("author", it) }
                putTranslated(author, ta, "ringTitle")
            }
            t.optJSONObject("prompt")?.let { tp ->
                val prompt = root.optJSONObject("prompt") ?: JSONObject().also { root.put("prompt", it) }
                for (k in listOf("title", "body", "button", "dismiss")) putTranslated(prompt, tp, k)
            }
            t.optJSONObject("intro")?.let { ti ->
                val intro = root.optJSONObject("intro") ?: return@let
                for (k in listOf("next", "start", "skip")) putTranslated(intro, ti, k)
                // Translated cards form an object keyed by card id, while root cards form an
                // array.
                val ti_cards = ti.optJSONObject("cards")
                val cards = intro.optJSONArray("cards")
                if (ti_cards != null && cards != null) for (i in 0 until cards.length()) {
                    val card = cards.optJSONObject(i) ?: continue
                    val tc = ti_cards.optJSONObject(card.optString("id")) ?: continue
                    for (k in listOf("title", "body")) putTranslated(card, tc, k)
                }
            }
            t.optJSONObject("slides")?.let { ts ->
                val slides = root.optJSONArray("slides") ?: return@let
                for (i in 0 until slides.length()) {
                    val slide = slides.optJSONObject(i) ?: continue
                    val tslide = ts.optJSONObject(slide.optString("id")) ?: continue
                    for (k in listOf("title", "body", "tag")) putTranslated(slide, tslide, k)
                    // tryLabel is a flat key in the translation. It only relabels an existing try
                    // object and never creates one.
                    tslide.optString("tryLabel").takeIf { it.isNotBlank() }
                        ?.let { slide.optJSONObject("try")?.put("label", it) }
                    val compare = slide.optJSONObject("compare")
                    val tcompare = tslide.optJSONObject("compare")
                    if (compare != null && tcompare != null) {
                        val columns = compare.optJSONArray("columns")
                        val tcols = tcompare.optJSONArray("columns")
                        // Column headers are replaced only when the counts match; otherwise the
                        // whole column translation is ignored. A blank entry keeps that header's
                        // English text.
                        if (tcols != null && columns != null && tcols.length() == columns.length()) {
                            for (j in 0 until tcols.length())
                                tcols.optString(j).takeIf { it.isNotBlank() }?.let { columns.put(j, it) }
                        }
                        val rows = compare.optJSONArray("rows")
                        val trows = tcompare.optJSONArray("rows")
                        // Translated rows are plain strings that replace labels by position. Row
                        // values are never translated.
                        if (trows != null && rows != null && trows.length() == rows.length()) {
                            for (j in 0 until trows.length())
                                trows.optString(j).takeIf { it.isNotBlank() }
                                    ?.let { rows.optJSONObject(j)?.put("label", it) }
                        }
                    }
                }
            }
        }

        /**
         * Parse the intro object with the same defensive rules as slides (unknown art → "shield",
         * unknown requires → card dropped, caps 80/400); a missing or card-less intro = FALLBACK set.
         */
        internal fun parseIntro(o: JSONObject?): Intro {
            if (o == null) return Intro.FALLBACK
            val seen = HashSet<String>()
            val cards = o.optJSONArray("cards")?.let { arr ->
                (0 until arr.length()).mapNotNull { i ->
                    val c = arr.optJSONObject(i) ?: return@mapNotNull null
                    val id = c.optString("id").trim()
                    // Ids must match ID, and a duplicate id drops the later card, so the first
                    // occurrence wins.
                    if (!ID.matches(id) || !seen.add(id)) return@mapNotNull null
                    // The text is trimmed before the cap, so whitespace-only titles are dropped
                    // and the 80 characters count only visible text.
                    val title = c.optString("title").trim().take(80).ifEmpty { return@mapNotNull null }
                    val body = c.optString("body").trim().take(400).ifEmpty { return@mapNotNull null }
                    // Absent or blank requires becomes null and "wallet" is kept. Any other value,
                    // including "Wallet", drops the card.
                    val requires = c.optString("requires").trim().ifEmpty { null }
                        ?.takeIf { it == REQUIRES_WALLET } ?: if (c.optString("requires").trim()
                            .isEmpty()
                    ) null else return@mapNotNull null
                    // Intro cards never carry a tag, try link, platform targeting or link flag.
                    Slide(
                        id,
                        c.optString("art").trim().let { if (it in ARTS) it else ART_FALLBACK },
                        title,
                        body,
                        null,
                        null,
                        emptySet(),
                        requires,
                        false,
                    )
                }
            }.orEmpty().take(3)
            // At most the first three valid cards are kept. With none valid, the whole FALLBACK is
            // used, including its button labels.
            if (cards.isEmpty()) return Intro.FALLBACK
            return Intro(
                cards = cards,
                next = o.optString("next").trim().take(30).ifEmpty { Intro.FALLBACK.next },
                start = o.optString("start").trim().take(30).ifEmpty { Intro.FALLBACK.start },
                skip = o.optString("skip").trim().take(30).ifEmpty { Intro.FALLBACK.skip },
            )
        }

        /**
         * Parse one slide's compare block, or null when it can't render safely: 2-4 columns and
         * 1-8 rows, every row carries exactly one value per column, and all cells are non-blank.
         */
        internal fun parseCompare(o: JSONObject?): Compare? {
            if (o == null) return null
            val colsArr = o.optJSONArray("columns") ?: return null
            val columns = (0 until colsArr.length()).map { colsArr.optString(it).trim().take(20) }
            if (columns.size !in 2..4 || columns.any { it.isEmpty() }) return null
            val rowsArr = o.optJSONArray("rows") ?: return null
            val rows = (0 until rowsArr.length()).map { i ->
                val r = rowsArr.optJSONObject(i) ?: return null
                val label = r.optString("label").trim().take(60)
                if (label.isEmpty()) return null
                val valsArr = r.optJSONArray("values") ?: return null
                val values = (0 until valsArr.length()).map { vi -> valsArr.optString(vi).trim().take(12) }
                // Each row must have exactly one value per column, which is what Row consumers can
                // rely on.
                if (values.size != columns.size || values.any { it.isEmpty() }) return null
                Compare.Row(label, values)
            }
            // Checked after mapping, so an empty rows array also yields no chart.
            if (rows.size !in 1..8) return null
            return Compare(columns, rows)
        }

        /**
         * Parse [json], overlay a [language] (device locale tag) translation when the map
         * carries one, and fall back field-by-field to FALLBACK for anything missing, then
         * drop malformed/unknown slides so the UI never has to re-validate. English remains
         * only the safety net for genuinely absent strings.
         */
        fun parse(json: String, language: String? = null): WelcomeTour {
            // Throws on malformed JSON; parse does not catch this itself.
            val root = JSONObject(json)
            // The overlay mutates root before validation, so translated strings pass through the
            // same trimming, caps and drop rules as English ones.
            translationFor(root, language)?.let { applyTranslation(root, it) }
            val author = root.optJSONObject("author") ?: JSONObject()
            val prompt = root.optJSONObject("prompt") ?: JSONObject()

            val seenIds = HashSet<String>()
            val slides = root.optJSONArray("slides")?.let { arr ->
                (0 until arr.length()).mapNotNull { i ->
                    val s = arr.optJSONObject(i) ?: return@mapNotNull null
                    val id = s.optString("id").trim()
                    // A duplicate id drops the later slide. Translation overlay and card lookup
                    // both rely on ids being unique.
                    if (!ID.matches(id) || !seenIds.add(id)) return@mapNotNull null
                    val title = s.optString("title").trim().take(80).ifEmpty { return@mapNotNull null }
                    val body = s.optString("body").trim().take(400).ifEmpty { return@mapNotNull null }
                    val tryObj = s.optJSONObject("try")
                    val tryIt = tryObj?.let { t ->
                        val target = t.optString("target").trim()
                        val label = t.optString("label").trim().take(40)
                        // An unknown target or blank label drops only the try link; the slide
                        // itself is kept.
                        if (target in TARGETS && label.isNotEmpty()) TryIt(label, target) else null
                    }
                    // Unknown platform strings are filtered out, so a slide listing only
                    // unrecognised platforms ends up with an empty set and is shown everywhere.
                    val platforms = s.optJSONArray("platforms")?.let { pa ->
                        (0 until pa.length()).map { pa.optString(it).trim() }
                            .filter { it == PLATFORM_ANDROID || it == PLATFORM_IOS }.toSet()
                    }.orEmpty()
                    // Same rule as intro cards: the match is exact and case-sensitive, so a
                    // requires value of "Wallet" drops the slide.
                    val requires = s.optString("requires").trim().ifEmpty { null }
                        ?.takeIf { it == REQUIRES_WALLET } ?: run {
                        // Preserve "absent" as null, but an unknown value drops the slide.
                        if (s.optString("requires").trim().isNotEmpty()) return@mapNotNull null
                        null
                    }
                    // A bad chart drops just the chart, never the slide, and never throws.
                    val compare = parseCompare(s.optJSONObject("compare"))
                    Slide(
                        id = id,
                        art = s.optString("art").trim().let { if (it in ARTS) it else ART_FALLBACK },
                        title = title,
                        body = body,
                        tag = s.optString("tag").trim().take(40).ifEmpty { null },
                        tryIt = tryIt,
                        platforms = platforms,
                        requires = requires,
                        link = s.optBoolean("link", false),
                        compare = compare,
                    )
                }
            }.orEmpty()

            // A version of 0 or below becomes 1. If every slide was dropped, the single FALLBACK
            // slide is used, so slides is never empty.
            return WelcomeTour(
                version = root.optInt("version", 1).coerceAtLeast(1),
                authorName = author.optString("name").trim().take(40).ifEmpty { FALLBACK.authorName },
                authorLabel = author.optString("label").trim().take(20).ifEmpty { FALLBACK.authorLabel },
                ringTitle = author.optString("ringTitle").trim().take(24).ifEmpty { FALLBACK.ringTitle },
                learnMoreUrl = DeveloperInfo.safeUrl(root.optString("learnMoreUrl")),
                prompt = Prompt(
                    title = prompt.optString("title").trim().take(60).ifEmpty { FALLBACK.prompt.title },
                    body = prompt.optString("body").trim().take(200).ifEmpty { FALLBACK.prompt.body },
                    button = prompt.optString("button").trim().take(30).ifEmpty { FALLBACK.prompt.button },
                    dismiss = prompt.optString("dismiss").trim().take(30).ifEmpty { FALLBACK.prompt.dismiss },
                ),
                slides = slides.ifEmpty { FALLBACK.slides },
                intro = parseIntro(root.optJSONObject("intro")),
            )
        }

        /** In-app defaults used when anything is missing/malformed — the tour always has content. */
        val FALLBACK = WelcomeTour(
            version = 1,
            authorName = "CarrierMSG",
            authorLabel = "Official",
            ringTitle = "CarrierMSG",
            learnMoreUrl = "https://tour.example",
            prompt = Prompt(
                title = "New here? Take the tour",
                body = "A one-minute look at what's built in.",
                button = "Take the tour",
                dismiss = "Not now",
            ),
            slides = listOf(
                Slide(
                    id = "welcome",
                    art = ART_FALLBACK,
                    title = "Welcome to CarrierMSG",
                    body = "Talk, connect and send money, privately.",
                    tag = null,
                    tryIt = null,
                    platforms = emptySet(),
                    requires = null,
                    link = false,
                ),
            ),
        )

        /** Art keys the app knows how to draw. Unknown keys fall back to [ART_FALLBACK]. */
        val ARTS = setOf(
            "shield", "lock", "keys", "sphere", "timer",
            "cards", "constellation", "contacts", "sky",
            "wrapped", "waves", "globe", "cell", "battery", "username",
            "cloud", "sparkle", "hello", "noads", "hop", "coin",
            "compare", "keepsake", "cherami", "invite",
            "status", "stickers", "textsize", "bell",
        )
        /**
         * This key is itself in ARTS, so the fallback art is always drawable.
         */
        const val ART_FALLBACK = "shield"

        /** Tour targets the app can route to. Unknown targets drop the whole `try` block. */
        val TARGETS = setOf(
            "messages", "updates", "calls", "contacts", "community", "wallet", "you",
            "network",
            "run-cell", "chat-skies", "notifications", "backup", "developer", "personal-ai",
        )

        /** Targets routable on Android: every target except "personal-ai". */
        val ANDROID_TARGETS: Set<String> = TARGETS - "personal-ai"

        /**
         * Lowercase ASCII letters, digits and hyphens, 1 to 40 characters. This applies to both
         * slide and intro card ids.
         */
        private val ID = Regex("^[a-z0-9-]{1,40}$")
    }
}
