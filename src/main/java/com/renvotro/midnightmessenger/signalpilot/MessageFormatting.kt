package com.renvotro.midnightmessenger.signalpilot

/**
 * Bounded, offline text formatting: bold, italic, strike, mono, spoiler — parsed deterministically
 * and locally. A small strict subset of Markdown plus ``` fences for mono blocks.
 *
 * Grammar:
 *   *bold*    _italic_    ~strike~    `mono`    ||spoiler||
 * A span opens at a word boundary (preceded by space/punctuation/start) and followed by a
 * non-space char; it closes at the NEXT same-marker occurrence that satisfies the symmetric
 * rules (no space before the close, word boundary after), and never spans a newline. Crossing
 * spans simply fail to match (the marker chars stay literal). Inside `mono` everything is
 * literal; the other styles may nest. URLs and @mentions are never formatting: their marker
 * characters are treated as literal text. Input longer than the cap is left unformatted.
 */
object MessageFormatting {

    enum class Style(val wire: String) { BOLD("bold"), ITALIC("italic"), STRIKE("strike"), MONO("mono"), SPOILER("spoiler") }

    data class Span(val start: Int, val end: Int, val style: Style)

    /** [text] is the input with the consumed marker characters removed; [spans] index into it,
     *  sorted by start. */
    data class Formatted(val text: String, val spans: List<Span>) {
        /** The text with each spoiler range masked. Only OUTERMOST spoiler ranges mask: a nested
         *  `||...||` inside an outer spoiler is already hidden by the outer mask, while
         *  non-nested crossing spoilers each mask fully. */
        val preview: String
            get() {
                val ranges = spans.filter { it.style == Style.SPOILER }
                // A spoiler is outer unless another spoiler contains it and differs in start or
                // end.
                val outer = ranges.filter { r -> ranges.none { q -> q !== r && q.start <= r.start && q.end >= r.end && (q.start != r.start || q.end != r.end) } }
                val sorted = outer.sortedBy { it.start }
                if (sorted.isEmpty()) return text
                val sb = StringBuilder()
                var at = 0
                for (r in sorted) {
                    sb.append(text, at, r.start).append(SPOILER_MASK)
                    at = r.end
                }
                return sb.append(text, at, text.length).toString()
            }
    }

    /** The mask a spoilered range becomes in the preview: fixed length, never derived from the
     *  hidden body. */
    const val SPOILER_MASK = "▒▒▒"

    private const val MAX_INPUT = 20_000

    fun parse(input: String): Formatted {
        // Empty or oversized input comes back unchanged with no spans.
        if (input.isEmpty() || input.length > MAX_INPUT) return Formatted(input, emptyList())
        // No marker character at all → nothing to parse (the overwhelmingly common case):
        if (input.none { it in "*_~`|" }) return Formatted(input, emptyList())

        val protect = protectedMask(input)
        // Spans are recorded in input coordinates and remapped only after every removed marker is
        // known.
        val removed = BooleanArray(input.length) // marker chars excluded from the cleaned text
        val spans = ArrayList<Triple<Int, Int, Style>>() // parsed (start,end) in input coords
        parseRange(input, 0, input.length, protect, removed, spans)

        // Cleaned text = input minus removed chars; map input indices → cleaned indices:
        val map = IntArray(input.length + 1)
        // map[i] counts the kept characters before i. For "*hi*", markers 0 and 3 are removed, map
        // = [0,0,1,2,2], and span (1,3) becomes (0,2) in "hi".
        var p = 0
        for (i in input.indices) {
            map[i] = p
            if (!removed[i]) p++
        }
        // The extra slot lets a span ending at the input's end be mapped.
        map[input.length] = p
        val preview = buildString(p) {
            for (i in input.indices) if (!removed[i]) append(input[i])
        }
        val mapped = spans.map { (s, e, st) -> Span(map[s], map[e], st) }
                .sortedWith(compareBy<Span> { it.start }.thenByDescending { it.end }.thenBy { it.style.ordinal })
        return Formatted(preview, mapped)
    }

    /** The spoiler-masked preview of [parse]. */
    fun preview(input: String): String = parse(input).preview

    private fun isWordChar(c: Char) = c.isLetterOrDigit()

    private fun boundaryBefore(s: String, i: Int) = i == 0 || !isWordChar(s[i - 1])
    private fun boundaryAfter(s: String, i: Int) = i >= s.length || !isWordChar(s[i])

    /** Parse [from, hi) — markers only; nested spans recurse. */
    private fun parseRange(s: String, from: Int, hi: Int, protect: BooleanArray, removed: BooleanArray, out: MutableList<Triple<Int, Int, Style>>) {
        var i = from
        while (i < hi) {
            if (protect[i]) { i++; continue }
            // ``` fence FIRST (backtick also opens ` mono spans): an unclosed fence matches
            // nothing → the markers stay literal.
            if (s.startsWith("```", i) && i + 3 <= hi && boundaryBefore(s, i)) {
                val contentStart = i + 3
                val close = s.indexOf("```", contentStart)
                // close > contentStart rejects an empty fence. Unlike inline spans, a fence may
                // cross newlines.
                if (close > contentStart && close + 3 <= hi) {
                    var blocked = false
                    // Any protected character inside the fence or its closing ticks leaves the
                    // fence literal.
                    for (k in contentStart until close + 3) if (protect[k]) { blocked = true; break }
                    if (!blocked) {
                        mark(removed, i, 3)
                        mark(removed, close, 3)
                        out.add(Triple(contentStart, close, Style.MONO))
                        i = close + 3
                        continue
                    }
                }
            }
            val marker = markerAt(s, i, hi)
            if (marker != null) {
                val (len, style) = marker
                val contentStart = i + len
                // The opener needs a boundary before it, a non-space after it, and no repeat of
                // its own character. So "**" stays literal, and so does the first "|" of "|||".
                val canOpen = boundaryBefore(s, i) && contentStart < hi &&
                        !s[contentStart].isWhitespace() && !startsWithMarkerChar(s, contentStart, len, s[i])
                if (canOpen) {
                    val findClose = findCloser(s, i, len, hi, protect)
                    if (findClose >= 0) {
                        mark(removed, i, len)
                        mark(removed, findClose, len)
                        out.add(Triple(contentStart, findClose, style))
                        // Mono content is not recursed into, so markers inside it stay literal.
                        // Nested parsing stays within the parent's content.
                        if (style != Style.MONO) parseRange(s, contentStart, findClose, protect, removed, out)
                        i = findClose + len
                        continue
                    }
                }
                // The whole marker is skipped, so an unmatched "||" is passed over as two literal
                // characters.
                i = contentStart // literal marker char; resume after it
                continue
            }
            i++
        }
    }

    private fun markerAt(s: String, i: Int, hi: Int): Pair<Int, Style>? = when (s[i]) {
        '*' -> 1 to Style.BOLD
        '_' -> 1 to Style.ITALIC
        '~' -> 1 to Style.STRIKE
        '`' -> 1 to Style.MONO
        '|' -> if (i + 1 < hi && s[i + 1] == '|') 2 to Style.SPOILER else null
        else -> null
    }

    private fun startsWithMarkerChar(s: String, at: Int, len: Int, c: Char): Boolean = s[at] == c

    /** Same-marker occurrence that can close: non-space immediately before (symmetry), the whole
     *  marker token outside any protected span, never crossing a newline, and a word boundary
     *  after. */
    private fun findCloser(s: String, open: Int, len: Int, hi: Int, protect: BooleanArray): Int {
        val token = s.substring(open, open + len)
        // Starting one past the opener guarantees at least one content character.
        var j = open + len + 1 // first candidate can't be immediately after the opener
        while (j + len <= hi) {
            // A newline ends the search, keeping inline spans on one line.
            if (s[j] == '\n') return -1
            // A space before the candidate disqualifies it, so "*a *" does not close.
            if (!protect[j] && s.startsWith(token, j) && !s[j - 1].isWhitespace() &&
                boundaryAfter(s, j + len)) {
                var blocked = false
                for (k in j until j + len) if (protect[k]) { blocked = true; break }
                if (!blocked) return j
            }
            j++
        }
        return -1
    }

    private fun mark(removed: BooleanArray, at: Int, len: Int) {
        for (k in at until at + len) removed[k] = true
    }

    // — protected (never-format) spans: URLs and mentions —

    private val URL = Regex("(?i)(?:https?://|www\\.)\\S+")
    // A letter/digit, then letters, digits, '.' or '_', ending in a letter/digit.
    private val MENTION = Regex("@[\\p{L}\\p{N}](?:[\\p{L}\\p{N}_.]*[\\p{L}\\p{N}])?")
    /**
     * Trailing punctuation and marker characters are trimmed from a URL, so a marker right after
     * it can still close a span.
     */
    private const val URL_TRAILING = ".,!?;:*_~|)'\"`"

    private fun protectedMask(s: String): BooleanArray {
        val mask = BooleanArray(s.length)
        // URLs at a word boundary are protected up to their first whitespace, minus trailing
        // punctuation and marker characters.
        for (m in URL.findAll(s)) {
            if (!boundaryBefore(s, m.range.first)) continue
            var end = m.range.last + 1
            while (end > m.range.first && URL_TRAILING.indexOf(s[end - 1]) >= 0) end--
            for (k in m.range.first until end) mask[k] = true
        }
        // Mentions at a word boundary are protected whole.
        for (m in MENTION.findAll(s)) {
            // A mention glued to a preceding letter or digit, as in "a@b", is not protected.
            if (!boundaryBefore(s, m.range.first)) continue
            for (k in m.range) mask[k] = true
        }
        return mask
    }

}
