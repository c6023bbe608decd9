package com.renvotro.midnightmessenger.signalpilot

/**
 * Token shield for translation.
 *
 * Machine tokens (code literals, URLs, e-mails, mentions, amounts, tickers,
 * percentages, `ms:` tags, mixed letter/digit codes and digit runs) are
 * MASKED with numbered placeholders (`⟦3⟧`) before translation and RESTORED
 * byte-exact after. Placeholder digits are accepted in Latin, Arabic-Indic,
 * Persian and fullwidth forms.
 *
 * `restore` returns null when any placeholder is missing, duplicated,
 * out of range or not a number, or when an unmasked text comes back
 * containing a placeholder bracket.
 *
 * Pure (no Android): tokenizing, wrapping and restoring run on the plain JVM.
 */
object TranslationShield {

    /**
     * One atom = one alternative. Overlaps are resolved leftmost first,
     * then longest first.
     */
    val PATTERNS: List<String> = listOf(
        "`[^`\\n]{1,200}`",                                     // inline code literal
        "(?i)\\bhttps?://[^\\s<>\"]+",                          // urls (scheme)
        "(?i)\\bwww\\.[A-Za-z0-9-]+\\.[^\\s<>\"]+",             // urls (bare)
        "[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}",      // emails
        "(?<![A-Za-z0-9_])@[A-Za-z0-9_.]{2,32}",                // mentions
        "[$€£¥₹₩₦₱₽]\\s?[0-9][0-9,.]*",                         // currency symbols
        "(?i)\\b[0-9][0-9,.]*\\s?(?:usd|eur|gbp|tnight|night|tdust|dust|ada|usdcx|usdc|usdm|usda|btc|eth)\\b",
        "\\b[0-9]+(?:[.,][0-9]+)?%",                            // percentages
        "\\bms:[a-z]{2,16}\\b",                                 // ms: tags
        "\\b(?=[A-Za-z0-9_-]*[0-9])(?=[A-Za-z0-9_-]*[A-Za-z])[A-Za-z0-9_]{2,}(?:-[A-Za-z0-9_]+)*\\b",  // mixed codes
        "\\b[0-9](?:[0-9 -]{2,}[0-9])\\b",                      // phone-ish digit runs
    )

    private val compiled: List<Regex> = PATTERNS.map { Regex(it) }
    /**
     * Allows spaces inside the brackets and 1 to 3 digits in several scripts, so a translation
     * that returns "⟦ ٣ ⟧" still restores token 3.
     */
    private val placeholderPattern = Regex("\u27e6\\s*([0-9٠-٩۰-۹０-９]{1,3})\\s*\u27e7")

    /** Non-overlapping protected ranges, left to right. */
    fun protectedRanges(text: String): List<IntRange> {
        // Matches from all patterns are pooled, then sorted by start and, at equal start, longest
        // first, so the scan below keeps the widest token at each position. Empty matches are
        // dropped because they would add placeholders that stand for nothing.
        val found = compiled.flatMap { it.findAll(text).map(MatchResult::range) }
            .filter { !it.isEmpty() }
            .sortedWith(compareBy<IntRange> { it.first }.thenByDescending { it.last - it.first })
        val ranges = mutableListOf<IntRange>()
        // Exclusive end of the last kept range; a match starting before it overlaps and is
        // skipped.
        var end = 0
        for (range in found) {
            if (range.first >= end) {          // drop overlaps, longest-first wins
                ranges.add(range)
                end = range.last + 1
            }
        }
        return ranges
    }

    fun placeholder(index: Int): String = "\u27e6$index\u27e7"

    data class Masked(val text: String, val tokens: List<String>)

    /** Replace protected ranges with numbered placeholders. */
    fun protect(text: String): Masked {
        val out = StringBuilder()
        val tokens = mutableListOf<String>()
        var at = 0
        for (range in protectedRanges(text)) {
            out.append(text, at, range.first)
            // The index is taken before the add, so placeholder N always maps to tokens[N]. For
            // example, "Pay $5 to @bob" becomes "Pay ⟦0⟧ to ⟦1⟧" with tokens ["$5", "@bob"].
            out.append(placeholder(tokens.size))
            tokens.add(text.substring(range))
            at = range.last + 1
        }
        out.append(text, at, text.length)
        return Masked(out.toString(), tokens)
    }

    /**
     * Restore masked tokens into the translation. Returns null for any
     * placeholder defect (see class doc).
     */
    fun restore(translated: String, masked: Masked): String? {
        if (masked.tokens.isEmpty()) {
            // Unmasked input: never accept leaked brackets as placeholders.
            return if ('\u27e6' in translated) null else translated
        }
        val seen = HashSet<Int>()
        val out = StringBuilder()
        var at = 0
        for (m in placeholderPattern.findAll(translated)) {
            val index = number(m.groupValues[1]) ?: return null
            // An index that is too large or appears twice fails the whole restore.
            if (index >= masked.tokens.size || !seen.add(index)) return null
            out.append(translated, at, m.range.first)
            out.append(masked.tokens[index])
            at = m.range.last + 1
        }
        // Every token must have come back exactly once; otherwise a token is lost and null is
        // returned.
        if (seen.size != masked.tokens.size) return null
        out.append(translated, at, translated.length)
        return out.toString()
    }

    /** Digits in any script (0-9, Arabic-Indic, Persian, fullwidth); null if not all digits. */
    internal fun number(digits: String): Int? {
        var value = 0
        for (c in digits) {
            // Each digit is its offset from the zero of its block, so '٣' (0x0663) gives 3. At
            // most three digits keeps the value at or below 999.
            val zero = listOf('0'.code, 0x0660, 0x06F0, 0xFF10).firstOrNull { c.code in it..it + 9 }
                ?: return null
            value = value * 10 + (c.code - zero)
        }
        return value
    }

    sealed interface Segment {
        data class Plain(val text: String) : Segment
        data class Kept(val text: String) : Segment
    }

    /** Alternating plain / kept runs covering the whole text. */
    fun segments(text: String): List<Segment> {
        val out = mutableListOf<Segment>()
        var at = 0
        for (range in protectedRanges(text)) {
            if (at < range.first) out.add(Segment.Plain(text.substring(at, range.first)))
            out.add(Segment.Kept(text.substring(range)))
            at = range.last + 1
        }
        if (at < text.length) out.add(Segment.Plain(text.substring(at)))
        return out
    }

    /** A piece of plain text worth translating: 2+ letters in any script. */
    fun hasWords(piece: String): Boolean = piece.codePoints().filter(Character::isLetter).count() >= 2

    /** Does this text have word-like content worth translating? */
    fun needsTranslation(text: String): Boolean =
        segments(text).any { it is Segment.Plain && hasWords(it.text) }
}
