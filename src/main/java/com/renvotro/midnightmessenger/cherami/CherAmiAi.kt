package com.renvotro.midnightmessenger.cherami

import org.json.JSONArray
import org.json.JSONObject

/**
 * CherAmI AI assistant: pure request/response logic with no networking,
 * storage or UI. The answer text is accepted only through parseAnswer().
 */
object CherAmiAi {
    const val PATH = "/v1/cherami/ask"
    const val STATUS_PATH = "/v1/cherami/status"
    const val MAX_QUESTION_UNITS = 500
    const val MAX_ANSWER_CHARS = 1200
    const val MAX_SOURCES = 3
    const val MAX_SOURCE_CHARS = 60
    const val MAX_TITLE_CHARS = 40

    /** True for the ai and model kinds only. */
    fun reportable(kind: String?): Boolean = kind == "ai" || kind == "model"

    /**
     * Only a JSON boolean true counts; a missing key or a string value means the assistant is not
     * offered.
     */
    fun offered(json: JSONObject?): Boolean =
        (json?.opt("available") as? Boolean) == true

    /** Reply style sent along with a question. */
    data class Style(
        val title: String = "friend",
        val length: String = "balanced",
        val humour: String = "little",
        val plain: Boolean = false,
    )

    /** Intents that may be handed to the AI. */
    val eligible: Set<CherAmiIntent> = setOf(
        CherAmiIntent.SUN, CherAmiIntent.FX, CherAmiIntent.PRICE,
        CherAmiIntent.WIKI, CherAmiIntent.DEFINE, CherAmiIntent.NEWS,
        CherAmiIntent.SEARCH, CherAmiIntent.HELP, CherAmiIntent.CHAT,
    )

    /** Intents that are only eligible while lookups are on. */
    val lookupIntents: Set<CherAmiIntent> = setOf(
        CherAmiIntent.SUN, CherAmiIntent.FX, CherAmiIntent.PRICE,
        CherAmiIntent.WIKI, CherAmiIntent.DEFINE, CherAmiIntent.NEWS,
        CherAmiIntent.SEARCH,
    )

    /**
     * Eligibility, lookup gating and the help rule decide whether the AI is
     * skipped; otherwise an unset setting asks and a set one uses or skips.
     */
    fun decide(
        setting: Boolean?,
        intent: CherAmiIntent,
        lookupsOn: Boolean,
        helpCardFound: Boolean,
    ): CherAmiAiDecision {
        /**
         * These checks run before the user setting, so an ineligible or gated intent is skipped
         * even when the setting is true.
         */
        if (intent !in eligible) return CherAmiAiDecision.SKIP
        if (intent in lookupIntents && !lookupsOn) return CherAmiAiDecision.SKIP
        /**
         * A local help card wins over the AI, whatever the setting.
         */
        if (intent == CherAmiIntent.HELP && helpCardFound) return CherAmiAiDecision.SKIP
        return when (setting) {
            null -> CherAmiAiDecision.ASK
            true -> CherAmiAiDecision.USE
            false -> CherAmiAiDecision.SKIP
        }
    }

    /** Control characters (newlines included) become one space; whitespace
     *  runs collapse; the result is capped at 500 UTF-16 units without
     *  splitting a surrogate pair, and trimmed again. */
    fun normalizeQuestion(raw: String): String {
        // This replaces C0 and C1 controls before whitespace collapses, so a newline between words
        // ends up as a single space.
        val clean = raw
            .replace(Regex("[\\u0000-\\u001f\\u007f-\\u009f]"), " ")
            .replace(Regex("\\s+"), " ").trim()
        if (clean.length <= MAX_QUESTION_UNITS) return clean
        var cut = clean.substring(0, MAX_QUESTION_UNITS)
        // If unit 500 is the high half of a surrogate pair, it is dropped, so the result may be
        // 499 units.
        if (cut.last().isHighSurrogate()) cut = cut.dropLast(1)
        return cut.trim()
    }

    /** The lookup payload for a route, or null for intents without one or
     *  when a required argument is missing. amount and vs default to
     *  1 / usd. */
    fun lookup(route: CherAmiRoute): JSONObject? {
        val arg = route.arg.trim()
        return when (route.intent) {
            CherAmiIntent.WEATHER -> if (arg.isEmpty()) null else JSONObject()
                .put("kind", "weather")
                .put("q", CherAmiRules.placeQuery(arg).take(100))
                .put("day", if (route.kind == "tomorrow") "tomorrow" else "today")
            CherAmiIntent.SUN -> if (arg.isEmpty()) null else JSONObject()
                .put("kind", "sun").put("q", CherAmiRules.placeQuery(arg).take(100))
            CherAmiIntent.WIKI, CherAmiIntent.DEFINE, CherAmiIntent.SEARCH -> {
                if (arg.isEmpty()) null else JSONObject()
                    .put("kind", route.intent.wire)
                    .put("q", arg.take(if (route.intent == CherAmiIntent.DEFINE) 40 else 100))
            }
            // NEWS takes no argument, so it always yields a payload.
            CherAmiIntent.NEWS -> JSONObject().put("kind", "news")
            CherAmiIntent.FX -> if (route.from.isEmpty() || route.to.isEmpty()) null else
                JSONObject().put("kind", "fx").put("from", route.from).put("to", route.to)
                    .put("amount", route.amount.ifEmpty { "1" })
            CherAmiIntent.PRICE -> if (route.coin.isEmpty()) null else
                JSONObject().put("kind", "price").put("coin", route.coin)
                    .put("vs", route.vs.ifEmpty { "usd" })
            else -> null
        }
    }

    /** The v1 request body. */
    fun requestBody(question: String, lang: String, lookup: JSONObject?, style: Style): JSONObject {
        // A blank title, or one of only whitespace, falls back to "friend".
        val title = style.title.trim().take(MAX_TITLE_CHARS).ifEmpty { "friend" }
        return JSONObject()
            .put("v", 1)
            .put("question", question)
            .put("lang", lang)
            .put("style", JSONObject()
                .put("title", title)
                .put("length", style.length)
                .put("humour", style.humour)
                .put("plain", style.plain))
            .also { if (lookup != null) it.put("lookup", lookup) }
    }

    data class Answer(val text: String, val sources: List<String>)

    /** Accepts a response only when it is marked confidential and carries a
     *  non-empty answer of at most 1,200 chars after trimming. Sources keep
     *  string entries only, each trimmed to 60 chars, at most three. */
    fun parseAnswer(json: JSONObject): Answer? {
        /**
         * Only a JSON boolean true passes; a string "true", a 1 or a missing key rejects the whole
         * response.
         */
        if (json.opt("confidential") != true) return null
        val text = (json.opt("answer") as? String)?.trim() ?: return null
        if (text.isEmpty()) return null
        /**
         * An over-long answer is rejected whole, not truncated.
         */
        if (text.length > MAX_ANSWER_CHARS) return null
        val sourcesRaw = json.opt("sources") as? JSONArray
        /**
         * Non-string and blank entries are dropped before the cap of three, so they never use up a
         * slot.
         */
        val sources = (0 until (sourcesRaw?.length() ?: 0))
            .mapNotNull { sourcesRaw?.opt(it) as? String }
            .map { it.trim().take(MAX_SOURCE_CHARS) }
            .filter { it.isNotEmpty() }
            .take(MAX_SOURCES)
        return Answer(text, sources)
    }
}
