package com.renvotro.midnightmessenger.ai

/**
 * A private, rule-based drafting helper.
 *
 * No model is used: every rewrite is done by fixed rules on the phone, and
 * [COPY] says so wherever it matters.
 *
 * It offers a clearer, a shorter, a kinder and a more formal version of a draft.
 */
object PrivateDrafter {

    /** The honesty copy, in one place. */
    const val COPY: String = "Runs on your phone with simple rules — no AI model, nothing leaves your phone."

    /** Longest draft accepted as input and longest text produced. */
    const val MAX_DRAFT = 4000

    /** Explains that a chosen text is placed in the message box, not sent. */
    const val REVIEW_NOTE: String = "Nothing is sent: it goes into your message box so you can edit it and tap Send."

    /** Phrases the kinder rewrite softens. */
    private val softer: List<Pair<Regex, String>> = listOf(
        Regex("""(?i)\byou need to\b""") to "could you please",
        Regex("""(?i)\byou have to\b""") to "could you please",
        Regex("""(?i)\byou must\b""") to "please",
        Regex("""(?i)\byou should\b""") to "you might want to",
        Regex("""(?i)\bwhy didn't you\b""") to "I noticed you didn't",
        Regex("""(?i)\bwhy haven't you\b""") to "I noticed you haven't",
        Regex("""(?i)\bthat's wrong\b""") to "I think that might not be right",
        Regex("""(?i)\bno way\b""") to "I'm not sure about that",
        Regex("""(?i)\bwhatever\b""") to "that's okay",
        Regex("""(?i)\bshut up\b""") to "let's pause"
    )

    /** Casual → formal, word by word. */
    private val formalWords: List<Pair<Regex, String>> = listOf(
        Regex("""(?i)\bgonna\b""") to "going to",
        Regex("""(?i)\bwanna\b""") to "want to",
        Regex("""(?i)\bgotta\b""") to "have to",
        Regex("""(?i)\bkinda\b""") to "somewhat",
        Regex("""(?i)\byeah\b|\byep\b|\byup\b""") to "yes",
        Regex("""(?i)\bnope\b|\bnah\b""") to "no",
        Regex("""(?i)\bthx\b|\bthanks\b""") to "thank you",
        Regex("""(?i)\bpls\b|\bplz\b""") to "please",
        Regex("""(?i)\bu\b""") to "you",
        Regex("""(?i)\bur\b""") to "your",
        Regex("""(?i)\bbtw\b""") to "by the way",
        Regex("""(?i)\basap\b""") to "as soon as possible",
        Regex("""(?i)\bok\b|\bokay\b""") to "all right",
        Regex("""(?i)\bguys\b""") to "everyone",
        Regex("""(?i)\bcan't\b""") to "cannot",
        Regex("""(?i)\bwon't\b""") to "will not",
        Regex("""(?i)\bdon't\b""") to "do not",
        Regex("""(?i)\bdidn't\b""") to "did not",
        Regex("""(?i)\bisn't\b""") to "is not",
        Regex("""(?i)\bI'm\b""") to "I am",
        Regex("""(?i)\bI'll\b""") to "I will",
        Regex("""(?i)\bit's\b""") to "it is",
        Regex("""(?i)\bthat's\b""") to "that is"
    )

    /**
     * The offers worth showing for [draft] — possibly none.
     *
     * Styles whose rewrite is blank or unchanged are left out. Variants are
     * deduplicated by normalized text, so the same sentence is never offered twice.
     */
    fun offers(draft: String): List<DrafterOffer> {
        // The length limit is checked on the trimmed draft, so surrounding spaces never push a
        // draft over it. An empty or over-long draft gets no offers at all, never a truncated one.
        val source = draft.trim()
        if (source.isEmpty()) return emptyList()
        if (source.length > MAX_DRAFT) return emptyList()

        return DrafterStyle.entries
            .map { style ->
                val text = rewrite(source, style).take(MAX_DRAFT)
                // Compared after collapsing whitespace, so a rewrite that only tidied spacing is
                // not offered.
                if (text.isBlank() || normalized(text) == normalized(source)) null
                else DrafterOffer(style, text)
            }
            .filterNotNull()
            // Two of the rewriters can land on the same words from different rules.
            .distinctBy { normalized(it.text) }
    }

    /**
     * One rewrite, by rule.
     *
     * Returns an empty string when [input] is blank.
     */
    fun rewrite(input: String, style: DrafterStyle): String {
        // Every run of whitespace, newlines included, becomes one space before any style runs, so
        // multi-line drafts come back on one line.
        val text = input.trim().replace(Regex("""\s+"""), " ")
        if (text.isEmpty()) return ""
        return when (style) {
            DrafterStyle.CLEARER -> LocalTextAssistant.rewrite(text, DraftStyle.CLEARER)
            DrafterStyle.SHORTER -> LocalTextAssistant.rewrite(text, DraftStyle.SHORTER)
            DrafterStyle.KINDER -> kinder(text)
            DrafterStyle.FORMAL -> formal(text)
        }
    }

    /** Reply suggestions for [lastIncoming]; a null message is treated as empty. */
    fun replies(lastIncoming: String?): ReplySuggestions =
        LocalTextAssistant.replySuggestions(lastIncoming.orEmpty())

    /**
     * The draft after accepting [chosen]: either replacing [currentDraft] or
     * appended to it.
     */
    fun place(currentDraft: String, chosen: String, replace: Boolean): String {
        val text = chosen.trim()
        // A blank choice leaves the current draft exactly as it was, untrimmed.
        if (text.isEmpty()) return currentDraft
        val next = when {
            replace -> text
            // A blank draft takes the text alone, with no leading space.
            currentDraft.isBlank() -> text
            else -> currentDraft.trimEnd() + " " + text
        }
        return next.take(MAX_DRAFT)
    }

    private fun kinder(text: String): String {
        var out = text
        // Two or more all-caps words read as shouting.
        if (Regex("""\b[A-Z]{3,}\b""").findAll(out).count() >= 2) {
            out = out.lowercase()
        }
        // Rules run in list order, and each one sees the output of the ones before it.
        for ((word, gentle) in softer) out = word.replace(out, gentle)
        out = out.replace(Regex("""!+"""), ".")
            .replace(Regex("""\?{2,}"""), "?")
            .replace(Regex("""\bi\b"""), "I")
            .sentence()
        // Checked after softening, so a "please" the rules inserted counts. "you must stop"
        // becomes "Please stop." with nothing appended.
        if (!Regex("""(?i)\b(thanks|thank you|please|appreciate)\b""").containsMatchIn(out)) {
            out += " Thank you!"
        }
        return out
    }

    private fun formal(text: String): String {
        // No MULTILINE flag, so only a greeting at the very start is replaced: "hey! there"
        // becomes "Hello, there".
        var out = text.replace(Regex("""^(?i)(hey|hi|yo|sup)\b[,!]?\s*"""), "Hello, ")
        for ((word, plain) in formalWords) out = word.replace(out, plain)
        // Removing emoji and emoticons can leave gaps and stray spaces before punctuation, so
        // spaces are collapsed and tightened afterwards. Runs of dots are merged last, so
        // "wait...!" ends as "wait.".
        out = out.replace(Regex("""[\x{1F300}-\x{1FAFF}\x{2600}-\x{27BF}\x{FE0F}]"""), "")
            .replace(Regex("""[:;]-?[)(DPp]"""), "")
            .replace(Regex("""!+"""), ".")
            .replace(Regex("""\?{2,}"""), "?")
            .replace(Regex("""\s+"""), " ")
            .trim()
            .replace(Regex("""\s+([.,?])"""), "$1")
            .removeSuffix(",")
            .replace(Regex("""\.{2,}"""), ".")
        // A lone lowercase "i" may come from the user's own typing.
        out = out.replace(Regex("""\bi\b"""), "I").sentence()
        return out
    }

    /** Capitalize and give the sentence the full stop it was missing. */
    private fun String.sentence(): String {
        val text = trim()
        if (text.isEmpty()) return ""
        val capped = text.replaceFirstChar { it.uppercase() }
        // Text already ending in ".", "!" or "?" keeps its ending, so no second stop is added.
        return if (capped.last() in ".!?") capped else "$capped."
    }

    private fun normalized(text: String): String = text.trim().replace(Regex("""\s+"""), " ")
}
