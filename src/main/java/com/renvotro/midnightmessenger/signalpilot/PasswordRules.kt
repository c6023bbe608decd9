package com.renvotro.midnightmessenger.signalpilot

import java.text.Normalizer

/** Pure, platform-free password policy. */
internal object PasswordRules {
    const val MIN_LENGTH = 10
    const val MAX_LENGTH = 128

    enum class Problem { TOO_SHORT, TOO_LONG, COMMON, REPEATED, SEQUENCE, HAS_USERNAME }

    /** [ok] is the pass/fail result; [score] is 0-4. */
    class Check(val problem: Problem?, val score: Int) {
        val ok: Boolean get() = problem == null
    }

    private fun String.codePointLength(): Int = codePointCount(0, length)

    // NFC, lowercased, without whitespace, '-', '.' and '_'.
    private fun squashed(password: String): String =
        Normalizer.normalize(password, Normalizer.Form.NFC).lowercase()
            .filter { !it.isWhitespace() && it != '-' && it != '.' && it != '_' }

    fun check(password: String, username: String? = null): Check {
        val p = Normalizer.normalize(password, Normalizer.Form.NFC)
        val length = p.codePointLength()
        val score = score(p)
        // Length is checked first; everything else only runs on a password of acceptable length.
        if (length > MAX_LENGTH) return Check(Problem.TOO_LONG, score)
        if (length < MIN_LENGTH) return Check(Problem.TOO_SHORT, score.coerceAtMost(1))

        // The wordlist is matched on the squashed form too, and on that form with trailing digits and symbols and
        // leading symbols stripped, so "Midnight_Sparrow42!" is looked up as "midnightsparrow".
        val flat = squashed(p)
        val stem = flat.dropLastWhile { it.isDigit() || !it.isLetterOrDigit() }.dropWhile { !it.isLetterOrDigit() }
        if (flat in common || stem in common || p.lowercase() in common) return Check(Problem.COMMON, 0)

        // At most two distinct characters once case and separators are ignored.
        if (flat.toSet().size <= 2) return Check(Problem.REPEATED, 0)

        if (isRun(flat)) return Check(Problem.SEQUENCE, 0)

        // A password that is little more than the account name.
        val name = username?.lowercase()?.removePrefix("@")?.filter { it.isLetterOrDigit() }
        if (name != null && name.length >= 4 &&
            flat.filter { it.isLetterOrDigit() }.contains(name) && flat.length - name.length < 6
        ) return Check(Problem.HAS_USERNAME, 1)

        return Check(null, score.coerceAtLeast(2))
    }

    // Part of a listed run, forwards or backwards, or a single chunk repeated over the whole password.
    private const val RUNS = ""
    private fun isRun(flat: String): Boolean {
        if (flat.length < 4) return false
        val runs = RUNS.split(*charArrayOf())
        if (runs.any { it.contains(flat) || it.reversed().contains(flat) }) return true
        for (size in 1..flat.length / 2) {
            if (flat.length % size == 0 && flat.chunked(size).toSet().size == 1) return true
        }
        return false
    }

    /** 0-4. Length dominates; character classes and distinct words add a little. */
    fun score(password: String): Int {
        val p = Normalizer.normalize(password, Normalizer.Form.NFC)
        val length = p.codePointLength()
        val classes = listOf(
            p.any { it.isLowerCase() },
            p.any { it.isUpperCase() },
            p.any { it.isDigit() },
            p.any { !it.isLetterOrDigit() && !it.isWhitespace() },
        ).count { it }
        val words = p.split(*charArrayOf()).count { it.length >= 3 }
        val raw = length + classes * 2 + (if (words >= 3) 6 else if (words == 2) 2 else 0)
        return when {
            length < MIN_LENGTH -> if (length >= 6) 1 else 0
            raw >= 30 -> 4
            raw >= 22 -> 3
            raw >= 16 -> 2
            else -> 1
        }
    }

    // Loaded lazily from a UTF-8 classpath resource; blank lines and lines starting with '#' are skipped.
    val common: Set<String> by lazy {
        PasswordRules::class.java.getResourceAsStream("/midnight/common-passwords.txt")
            ?.bufferedReader(Charsets.UTF_8)?.useLines { lines ->
                lines.map { it.trim() }
                    .filter { it.isNotEmpty() && !it.startsWith("#") }
                    .toHashSet()
            }
            ?: emptySet()
    }
}
