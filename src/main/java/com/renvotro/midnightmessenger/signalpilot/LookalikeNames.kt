package com.renvotro.midnightmessenger.signalpilot

import java.text.Normalizer

/**
 * Skeleton matching for lookalike names (impersonation defense): Cyrillic-,
 * Greek-, digit- and decoration-substituted or letter-repeated names map to a
 * Latin skeleton. [imitates] asks whether a username imitates a protected
 * name; [resembles] asks whether a display name resembles one.
 */
object LookalikeNames {
    private val LETTERS =
        mapOf(
            // Cyrillic
            '\u0430' to "a",
            '\u0432' to "b",
            '\u0435' to "e",
            '\u0451' to "e",
            '\u0437' to "3",
            '\u0456' to "i",
            '\u0457' to "i",
            '\u0458' to "j",
            '\u043a' to "k",
            '\u043b' to "n",
            '\u043c' to "m",
            '\u043d' to "h",
            '\u043e' to "o",
            '\u043f' to "n",
            '\u0440' to "p",
            '\u0441' to "c",
            '\u0442' to "t",
            '\u0443' to "y",
            '\u0445' to "x",
            '\u0455' to "s",
            '\u0501' to "d",
            '\u051b' to "q",
            '\u051d' to "w",
            '\u04bb' to "h",
            '\u04cf' to "l",
            '\u044c' to "b",
            // Greek
            '\u03b1' to "a",
            '\u03b2' to "b",
            '\u03b3' to "y",
            '\u03b5' to "e",
            '\u03b7' to "n",
            '\u03b9' to "i",
            '\u03ba' to "k",
            '\u03bd' to "v",
            '\u03bf' to "o",
            '\u03c1' to "p",
            '\u03c4' to "t",
            '\u03c5' to "u",
            '\u03c7' to "x",
            '\u03c9' to "w",
            '\u03f2' to "c",
            '\u03f3' to "j",
            // Latin fancy / dotless / strokes / ligatures
            '\u0131' to "i",
            '\u0142' to "l",
            '\u00f8' to "o",
            '\u0111' to "d",
            '\u0127' to "h",
            '\u0140' to "l",
            '\u017f' to "s",
            '\u00df' to "ss",
            '\u00e6' to "ae",
            '\u0153' to "oe",
            // IPA lookalikes
            '\u0251' to "a",
            '\u0261' to "g",
            '\u0269' to "i",
        )

    private val DIGITS =
        mapOf('0' to "o", '1' to "l", '3' to "e", '4' to "a", '5' to "s", '7' to "t", '8' to "b", '9' to "g", '@' to "a", '$' to "s", '!' to "l", '|' to "l")

    private val DECORATIONS =
        listOf("official", "verified", "support", "admin", "real", "team", "the", "app", "hq").map { it.replace('i', 'l').replace(Regex("(.)\\1+"), "$1") }

    /** Built-in protected names. */
    val BUILT_IN = listOf("ravenmoor", "carriermsg", "midnightselect")

    /**
     * Reduce [name] to its comparison skeleton: NFKD + combining strip,
     * visual substitution, merge wide digraphs (rn -> m, vv -> w), fold i/l,
     * collapse adjacent repeats, strip decorations.
     */
    fun skeleton(name: String?): String {
        // NFKD splits accented and compatibility forms into base letters plus marks, and the marks
        // are then dropped, so "é" becomes "e".
        var s =
            Normalizer.normalize(name ?: "", Normalizer.Form.NFKD)
                .replace(Regex("\\p{M}+"), "")
                .lowercase()
        // The second pass maps digits that the first pass produced, so Cyrillic "з" ends as "e" by
        // way of "3".
        s = mapEach(mapEach(s) { LETTERS[it] ?: DIGITS[it] }) { DIGITS[it] }
        // Anything still outside a-z is dropped. The digraphs merge before i becomes l.
        s = s.replace(Regex("[^a-z]"), "").replace("rn", "m").replace("vv", "w").replace('i', 'l')
        // Collapsing after the fold makes "ii" and "il" both end as "l".
        s = s.replace(Regex("(.)\\1+"), "$1")
        var changed = true
        while (changed) {
            changed = false
            for (deco in DECORATIONS) {
                // A decoration is stripped only if something remains, so a name made only of a
                // decoration keeps it. The loop repeats until neither end matches, which peels off
                // stacked decorations.
                if (s.length > deco.length && s.startsWith(deco)) {
                    s = s.substring(deco.length)
                    changed = true
                }
                if (s.length > deco.length && s.endsWith(deco)) {
                    s = s.substring(0, s.length - deco.length)
                    changed = true
                }
            }
        }
        return s
    }

    /** Replaces each character by [f]'s result, keeping it where [f] returns null. */
    private fun mapEach(s: String, f: (Char) -> String?): String {
        val sb = StringBuilder()
        for (c in s) {
            sb.append(f(c) ?: c.toString())
        }
        return sb.toString()
    }

    /**
     * @return the protected name that [username] imitates, or null. The
     * protected name must differ from the username itself, so the legitimate
     * account never matches; skeletons shorter than 3 are too weak to judge.
     */
    fun imitates(username: String?, protectedNames: Collection<String>): String? {
        val u = (username ?: "").lowercase()
        val us = skeleton(u)
        // Skeletons under 3 letters are too weak to judge.
        if (us.length < 3) return null
        // The exact legitimate name never matches itself, and empty protected names are skipped.
        return protectedNames.map { it.lowercase() }.firstOrNull { it.isNotEmpty() && it != u && skeleton(it) == us }
    }

    /** Tokenwise variant for free-form display names. */
    fun resembles(
        name: String?,
        protectedNames: Collection<String>,
    ): String? {
        val displayName = name ?: ""
        // Tests the whole name and each whitespace token. Unlike imitates, a name equal to a
        // protected name matches.
        val shapes = (listOf(displayName) + displayName.split(Regex("\\s+"))).map { skeleton(it) }.filter { it.length >= 3 }.toSet()
        return protectedNames.firstOrNull { skeleton(it) in shapes }?.lowercase()
    }
}
