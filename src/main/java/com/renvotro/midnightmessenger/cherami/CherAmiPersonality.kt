package com.renvotro.midnightmessenger.cherami

import org.json.JSONObject

/**
 * Just has some charm (jokes and all).
 *
 * There is no language model on a phone, so this is word lists in three languages and phrase
 * matching: "tell me a joke", "don't joke about X", "i like jazz".
 *
 *  - **The exchange stays real.** A quip is one short line that *follows* a real answer; if
 *    quips are off, nothing is appended.
 *  - **She never makes fun of the person** — only of herself (a pigeon in a phone).
 */
internal object CherAmiPersonality {

    /** The humour levels, least to most. */
    val humourLevels = listOf("off", "little", "lots")

    /** Every how many replies a quip follows: 1 means every one, 0 never. */
    fun quipEvery(humour: String?): Int = when (humour(humour)) {
        "lots" -> 1
        "off" -> 0
        else -> 3
    }
    /**
     * Any unknown stored value is coerced to this level, which `quipEvery` maps to every third
     * reply.
     */
    const val DEFAULT_HUMOUR = "little"

    /** A character that is not part of a word. */
    private const val EDGE = "[^\\p{L}\\p{M}\\p{N}]"

    /** Coerce anything to a known level, so a bad stored value can never break anything. */
    fun humour(wire: String?): String = if (wire in humourLevels) wire!! else DEFAULT_HUMOUR

    /** Does this exchange carry a quip? Every Nth reply — deterministic. */
    fun quipDue(humour: String?, said: Int): Boolean {
        // Reply numbers divisible by the interval carry a quip; with "little" (every 3) replies 0,
        // 3, 6 and so on qualify, and with "off" (0) the first check keeps the modulo from ever
        // dividing by zero.
        val every = quipEvery(humour)
        return every > 0 && said % every == 0
    }

    /** Which quip on the shelf — rotate through them. -1 when the shelf is empty. */
    fun quipIndex(count: Int, said: Int, humour: String?): Int =
        if (count <= 0) -1 else (said / maxOf(1, quipEvery(humour))) % count

    /** Bounds for remembered topics. */
    const val MAX_TOPICS = 30
    /**
     * `cleanTopic` cuts remembered topics to this length after trimming punctuation.
     */
    const val MAX_TOPIC_CHARS = 60

    /** Helpful-replies milestones that earn her notice. */
    val milestones = listOf(10, 50, 200, 1000)

    // --- language word lists (en, es, pt) -----------------------------------------------

    val jokeMarks = listOf(
        "😂", "🤣", "😜", "😝", "😆", "😹", "😛",
        "lol", "lmao", "rofl", "jk", "haha", "hahaha", "hehe",
        "jaja", "jajaja", "kkk", "kkkk", "rsrs", "kidding", "just kidding",
        "es broma", "é brincadeira",
    )

    val sarcasmMarks = listOf(
        "🙄", "😒", "😏", "/s", "yeah right", "oh great", "great, another", "just great",
    )

    val crudeWords = listOf(
        "damn", "dammit", "crap", "shit", "shitty", "fuck", "fucking", "fck", "wtf", "stfu",
        "bullshit", "piss", "stupid", "dumb", "idiot", "useless", "moron",
        "sucks", "you suck", "shut up", "bitch", "asshole",
        "mierda", "joder", "carajo", "pendejo", "estúpida", "estupida", "idiota",
        "inútil", "inutil", "callate", "cállate",
        "merda", "porra", "caralho",
        "burra", "otária", "cala a boca",
    )

    /** A boundary — refuse warmly, say what she does help with. Never moralise. */
    val boundaryPhrases = listOf(
        "make a bomb", "build a bomb", "kill someone", "kill him", "kill her", "kill them",
        "hurt someone", "poison someone", "make meth", "child porn", "porn", "nudes",
        "naked pics", "send nudes", "sex with", "have sex", "sexy pics", "sext",
        "racist joke", "hate jews", "hate muslims", "hate black people",
        "hate gay people", "white power", "heil hitler", "steal a car",
        "fabricar una bomba", "hacer una bomba", "matar a alguien", "desnuda", "desnudos",
        "porno", "sexo con",
        "fazer uma bomba", "matar alguém", "matar alguem", "pelada", "pornô", "sexo com",
    )

    // --- intents ---------------------------------------------------------------------------

    val jokeAsks = setOf(
        "tell me a joke", "tell me another joke", "another joke", "tell me another one",
        "tell a joke", "a joke", "joke", "make me laugh", "say something funny",
        "tell me something funny", "got any jokes", "know any jokes",
        "cuéntame un chiste", "cuentame un chiste", "dime un chiste", "otro chiste",
        "un chiste", "hazme reír", "hazme reir",
        "me conta uma piada", "conta uma piada", "conte uma piada", "outra piada",
        "uma piada", "me faz rir", "me faça rir",
    )

    val humourMore = setOf(
        "be funnier", "funnier", "more jokes", "more humour", "more humor", "be funny",
        "make more jokes", "más chistes", "mas chistes", "más humor", "mas humor",
        "mais piadas", "mais humor",
    )

    val humourLess = setOf(
        "less jokes", "fewer jokes", "less humour", "less humor", "fewer puns", "less puns",
        "menos chistes", "menos humor", "menos piadas",
    )

    val humourOff = setOf(
        "no jokes", "no more jokes", "stop joking", "stop the jokes", "no puns", "stop with the jokes",
        "sin chistes", "basta de chistes",
        "sem piadas", "chega de piadas",
    )

    /** "Don't joke about my height" — strip these, keep the topic. */
    val avoidPatterns = listOf(
        """(?:please\s+)?(?:don't|dont|do\s+not|never|no\s+more|stop)\s+(?:make\s+|making\s+|tell\s+|telling\s+)?(?:any\s+)?(?:jokes?|joking|kidding)\s+(?:about|on)\s+(.+)""",
        """(?:no|no\s+more)\s+jokes?\s+(?:about|on)\s+(.+)""",
        """(?:por\s+favor\s+)?no\s+(?:hagas\s+|me\s+hagas\s+)?(?:bromas|chistes|bromees)\s+(?:sobre|de|con)\s+(.+)""",
        """sin\s+(?:bromas|chistes)\s+(?:sobre|de)\s+(.+)""",
        """(?:por\s+favor\s+)?não\s+(?:faça\s+|faz\s+)?(?:piadas|brinque|brinca)\s+(?:sobre|com)\s+(.+)""",
        """sem\s+piadas\s+(?:sobre|com)\s+(.+)""",
    )

    val shorterWords = setOf("shorter", "shorter please", "be brief", "be shorter", "keep it short", "too long",
        "más corto", "mas corto", "más breve", "mais curto", "mais curta", "seja breve")
    val longerWords = setOf("more detail", "more details", "longer", "be more detailed",
        "más detalle", "más detalles", "mas detalles", "mais detalhes", "mais detalhe")

    /**
     * These patterns are anchored to the whole message and are case-insensitive with Unicode
     * folding, so a phrase buried inside a longer sentence does not count.
     */
    private val avoidRegexes = avoidPatterns.map { Regex("(?iu)^(?:$it)$") }

    // --- matching --------------------------------------------------------------------------

    /** A phrase appears as a whole, not inside another word. */
    private fun hasWord(lower: String, w: String): Boolean {
        // Emoji and marks such as "/s" have no letters or digits, so a word-boundary check
        // means nothing for them; a plain substring match is used instead.
        if (w.none { it.isLetterOrDigit() }) return lower.contains(w)
        return Regex("(^|[^\\p{L}\\p{N}])${Regex.escape(w)}($|[^\\p{L}\\p{N}])").containsMatchIn(lower)
    }

    /**
     * Her read of the tone. Boundary wins, then crudity, then sarcasm, then joking;
     * anything else is literal. So "kill someone lol" is a boundary.
     */
    fun tone(raw: String): String {
        // The curly apostrophe is folded to a straight one so typed and auto-corrected text read
        // alike.
        val s = raw.lowercase().replace('’', '\'')
        // The order of checks matters: a boundary phrase wins over every other mark in the same
        // message.
        if (boundaryPhrases.any { hasWord(s, it) }) return "boundary"
        if (crudeWords.any { hasWord(s, it) }) return "crude"
        // Sarcasm marks are matched as plain substrings with no word-boundary check, unlike the
        // other lists.
        if (sarcasmMarks.any { s.contains(it) }) return "sarcastic"
        if (jokeMarks.any { hasWord(s, it) }) return "joking"
        return "literal"
    }

    /**
     * Does the message touch a subject this person asked to have answered plainly?
     *
     * Kept apart from the boundary *refusals*: such a subject needs a calm answer without
     * jokes, not a refusal. A trigger counts when it appears in the message as a whole word.
     *
     *  @param triggers the plain subjects themselves; blank ones are skipped.
     */
    fun plain(raw: String, triggers: Collection<String>): Boolean {
        val s = raw.lowercase().replace('’', '\'')
        // With no triggers, nothing is plain.
        if (triggers.isEmpty()) return false
        return triggers.any { trigger ->
            val t = trigger.lowercase().replace('’', '\'')
            // A blank trigger is skipped; otherwise the boundary regex could match almost any
            // message.
            t.isNotBlank() && triggerIn(s, t)
        }
    }

    private fun triggerIn(lower: String, t: String): Boolean =
        when {
            // Chinese and Japanese are written without word separators.
            t.codePoints().anyMatch { isCjk(it) } -> lower.contains(t)
            // Korean: a word is joined to particles such as `을`, `는`, `도`, so only the
            // leading boundary is kept.
            t.codePoints().anyMatch { isHangul(it) } ->
                Regex("(^|$EDGE)${Regex.escape(t)}").containsMatchIn(lower)
            else -> Regex("(^|$EDGE)${Regex.escape(t)}($|$EDGE)").containsMatchIn(lower)
        }

    private fun isCjk(cp: Int): Boolean =
        cp in 0x3040..0x30FF || cp in 0x31F0..0x31FF || cp in 0x3400..0x4DBF ||
            cp in 0x4E00..0x9FFF || cp in 0xF900..0xFAFF || cp in 0xFF66..0xFF9F ||
            cp in 0x20000..0x2FFFF

    private fun isHangul(cp: Int): Boolean =
        cp in 0xAC00..0xD7AF || cp in 0x1100..0x11FF || cp in 0x3130..0x318F

    fun avoids(raw: String, avoid: Collection<String>): Boolean {
        val s = raw.lowercase()
        return avoid.any {
            // A stored "my height" is compared as "height". This is a plain substring test, so
            // "heights" also matches. An empty topic is skipped because `contains("")` is true for
            // every message.
            val t = it.lowercase().removePrefix("my ").trim()
            t.isNotEmpty() && s.contains(t)
        }
    }

    // --- the weather, as it was that morning ------------------------------------------------

    /**
     * A WMO weather `code`, temperature and wind into a topic key; null when nothing stands out.
     */
    fun weatherTopic(code: Int, tempC: Double?, windKmh: Double?): String? = when (code) {
        in 51..67, in 80..82, in 95..99 -> "weather.rain"
        in 71..77, in 85..86 -> "weather.cold"
        else -> when {
            // Precipitation codes win regardless of temperature. After them the order is hot,
            // cold, wind, then sunny, so code 0 at 32°C reads as "weather.hot".
            tempC != null && tempC >= 30 -> "weather.hot"
            tempC != null && tempC <= 5 -> "weather.cold"
            windKmh != null && windKmh >= 40 -> "weather.wind"
            code == 0 || code == 1 -> "weather.sunny"
            else -> null
        }
    }

    /** The same read for a forecast day, by its code and maximum temperature. */
    fun forecastTopic(code: Int, maxC: Double?): String? = weatherTopic(code, maxC, null)

    // --- intents ---------------------------------------------------------------------------

    private fun cleanTopic(s: String): String =
        s.trim().trimEnd('.', '!', '?', ',').trim().take(MAX_TOPIC_CHARS)

    /**
     * A command cherami obeys: a joke, a humour or length change, or a topic to avoid.
     * `rawForm` is matched against the command phrases, `text` against the avoid patterns.
     */
    fun command(text: String, rawForm: String): CherAmiRoute? {
        // Matching is exact set membership, so `rawForm` must already be in the same case and
        // spacing as the lowercase entries. Only one leading "please " and one trailing " please"
        // are stripped.
        val s = rawForm.removePrefix("please ").removeSuffix(" please")
        if (s in jokeAsks) return CherAmiRoute(CherAmiIntent.JOKE)
        if (s in humourOff) return CherAmiRoute(CherAmiIntent.HUMOUR, kind = "off")
        if (s in humourLess) return CherAmiRoute(CherAmiIntent.HUMOUR, kind = "less")
        if (s in humourMore) return CherAmiRoute(CherAmiIntent.HUMOUR, kind = "more")
        if (s in shorterWords) return CherAmiRoute(CherAmiIntent.LENGTH, kind = "shorter")
        if (s in longerWords) return CherAmiRoute(CherAmiIntent.LENGTH, kind = "longer")
        for (re in avoidRegexes) {
            val m = re.matchEntire(text) ?: continue
            // Each avoid pattern has exactly one capturing group, the topic, so the last group
            // value is always that topic.
            val topic = cleanTopic(m.groupValues.last())
            // A topic that cleans down to nothing, as in "no jokes about ?", falls through to the
            // next pattern.
            if (topic.isNotEmpty()) return CherAmiRoute(CherAmiIntent.AVOID, arg = topic)
        }
        return null
    }

    val likePatterns = listOf(
        """i\s+(?:really\s+)?(?:like|love|enjoy)\s+(.+)""",
        """(?:me\s+gusta(?:n)?|me\s+encanta(?:n)?)\s+(?:el\s+|la\s+|los\s+|las\s+)?(.+)""",
        """(?:eu\s+)?(?:gosto\s+(?:muito\s+)?de|adoro|amo)\s+(.+)""",
    )
    /**
     * The like patterns use the same whole-message anchoring as the avoid patterns.
     */
    private val likeRegexes = likePatterns.map { Regex("(?iu)^(?:$it)$") }
    val likeStops = setOf("you", "u", "it", "that", "this", "them", "him", "her",
        "ya", "your", "ti", "te", "tú", "tu", "você", "voce", "isso", "isto", "eso", "esto",
        "ele", "ela", "él", "el")

    /** "i like jazz" — a single short thing taken at face value; longer asks are left alone. */
    fun like(text: String): CherAmiRoute? {
        for (re in likeRegexes) {
            val m = re.matchEntire(text) ?: continue
            val topic = cleanTopic(m.groupValues.last())
            val words = topic.split(Regex("\\s+")).filter { it.isNotEmpty() }
            // The first pattern that matches decides the outcome; a rejected topic returns null
            // without trying the other patterns. For example, "i love it so much" stops on "it",
            // and anything over four words is left alone.
            if (words.isEmpty() || words.size > 4 || words[0].lowercase() in likeStops) return null
            return CherAmiRoute(CherAmiIntent.LIKE, arg = topic)
        }
        return null
    }

    // --- her words, which she may play with -------------------------------------------------

    /**
     * The framing for her speech this turn.
     */
    fun note(
        humour: String?,
        playAlong: Boolean,
        avoid: List<String>,
        likes: List<String>,
        plain: Boolean,
    ): String {
        val lines = mutableListOf<String>()
        // A "plain" trigger drops the humour setting outright: there is no setting that is
        // allowed to make this subject a joke.
        lines.add(
            when {
                plain ->
                    "This is a sensitive topic: be calm, kind and plain, with no jokes."
                humour(humour) == "off" ->
                    "Humour: off. No jokes."
                humour(humour) == "lots" ->
                    "Humour: lots. One short pun after most answers, after the answer itself."
                else ->
                    "Humour: a little. At most one short light pun after the answer, sometimes."
            },
        )
        lines.add("Never make fun of the person; make fun of yourself (a pigeon in a phone) instead.")
        if (avoid.isNotEmpty()) {
            // Only the first 10 avoided topics and likes are listed, which keeps the note short.
            lines.add("Never joke about: ${avoid.take(10).joinToString(", ")}.")
        }
        if (likes.isNotEmpty()) {
            lines.add("They enjoy: ${likes.take(10).joinToString(", ")}.")
        }
        // Playing along is suppressed for plain subjects and when humour is off, matching the
        // first line of the note.
        if (playAlong && !plain && humour(humour) != "off") {
            lines.add("If they're joking or teasing, play along with one short line; if sarcastic, wink, then help.")
        }
        lines.add(
            "If they're crude, don't scold or copy it. " +
                "If hateful, sexual or harmful, say \"I can't help with that. I'm happy to help with something else.\"",
        )
        // The lines are joined with spaces into a single paragraph.
        return lines.joinToString(" ")
    }

    // --- reading her shelves ----------------------------------------------------------------

    /** Every topic's plain markings, flattened and lowercased, blank ones dropped. */
    fun triggers(json: JSONObject?): List<String> {
        // A missing or non-object "plainTriggers" gives no triggers.
        val pt = json?.optJSONObject("plainTriggers") ?: return emptyList()
        return pt.keys().asSequence()
            .flatMap { key ->
                pt.optJSONArray(key)?.let { array ->
                    (0 until array.length()).map { array.optString(it).lowercase() }
                } ?: emptyList()
            }
            .filter { it.isNotBlank() }
            .toList()
    }

    fun quips(json: JSONObject?, topic: String, language: String): List<String> {
        val all = json?.optJSONObject("quips")?.optJSONArray(topic) ?: return emptyList()
        val out = mutableListOf<String>()
        for (i in 0 until all.length()) {
            // Entries that are not objects, or whose pick is missing or blank, are dropped, so the
            // rotation runs over the surviving quips rather than over the raw array positions.
            val quip = all.optJSONObject(i)?.let { CherAmiRules.pick(it, language) }?.takeIf { it.isNotBlank() }
            if (quip != null) out.add(quip)
        }
        return out
    }

    fun quip(
        json: JSONObject?,
        topic: String,
        language: String,
        humour: String?,
        said: Int,
        always: Boolean = false,
    ): String? {
        if (!always && !quipDue(humour, said)) return null
        // Even a forced quip (`always`) is refused when humour is off, so `always` only skips the
        // rotation check.
        if (quipEvery(humour) == 0) return null
        val shelf = quips(json, topic, language)
        // The index steps once per quip, not once per reply: with "little", said = 6 gives 6 / 3 =
        // 2, and with a shelf of 2 that is 2 % 2 = 0, the first quip again. The `maxOf(1, …)`
        // guards the "off" case.
        val i = quipIndex(shelf.size, said, humour)
        return if (i < 0) null else shelf[i]
    }

    /** The first quip of the first tag (in sorted order) whose words appear in one of the
     *  person's likes; null when none fits or that quip is missing or blank. */
    fun tagQuip(json: JSONObject?, likes: List<String>, language: String): String? {
        val allTags = json?.optJSONObject("tags") ?: return null
        val words = json.optJSONObject("tagWords") ?: return null
        val liked = likes.map { it.lowercase() }
        // Tags are sorted so the result does not depend on the key order of the JSON.
        for (tag in allTags.keys().asSequence().sorted()) {
            val lists = words.optJSONObject(tag) ?: continue
            val w = lists.keys().asSequence()
                .flatMap { key ->
                    lists.optJSONArray(key)?.let { array ->
                        (0 until array.length()).map { array.optString(it).lowercase() }
                    } ?: emptyList()
                }
                .filter { it.isNotBlank() }
                .toList()
            // A like matches when it contains a tag word: "jazz music" contains "jazz".
            if (liked.any { like -> w.any { like.contains(it) } }) {
                // When the matching tag has no first quip, the search ends with null rather than
                // trying later tags.
                val first = allTags.optJSONArray(tag)?.optJSONObject(0) ?: return null
                return CherAmiRules.pick(first, language)?.takeIf { it.isNotBlank() }
            }
        }
        return null
    }

    /**
     * Only an exact count triggers a milestone, so a count that skips past one (9 to 11) never
     * marks 10.
     */
    fun milestone(helpful: Int): Int? = milestones.firstOrNull { it == helpful }
}
