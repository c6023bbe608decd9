/*
 * Parses JSON text into plain Kotlin values: objects become a HashMap, arrays an ArrayList,
 * numbers Double, and true, false and null map to Boolean or null. value() dispatches on the next
 * non-whitespace character, and the object and array readers recurse into value() for each
 * element. Malformed input fails with IllegalArgumentException or its NumberFormatException
 * subclass.
 */
package com.renvotro.midnightmessenger.signal

/** Tiny recursive-descent parser — objects, arrays, strings,
 *  numbers, bool/null. */
internal class TinyJson(private val s: String) {
    /**
     * Single cursor shared by every helper; each one reads from it and advances it.
     */
    private var i = 0

    /**
     * Stops after one value and leaves i there, so trailing text is not checked.
     */
    fun value(): Any? {
        skip()
        require(i < s.length) { "end" }
        return when (s[i]) {
            '{' -> obj()
            '[' -> arr()
            '"' -> str()
            't' -> word("true", true)
            'f' -> word("false", false)
            'n' -> word("null", null)
            else -> if (s[i] == '-' || s[i].isDigit()) num() else throw IllegalArgumentException("char")
        }
    }

    private fun skip() {
        while (i < s.length && s[i].isWhitespace()) i++
    }

    private fun expect(c: Char) {
        skip()
        require(i < s.length && s[i] == c) { "expected $c" }
        i++
    }

    private fun obj(): Map<String, Any?> {
        val out = HashMap<String, Any?>()
        expect('{')
        skip()
        if (s.getOrNull(i) == '}') {
            i++
            return out
        }
        while (true) {
            skip()
            val k = str()
            expect(':')
            // With a duplicate key, the later value overwrites the earlier one.
            out[k] = value()
            skip()
            // getOrNull yields null at end of input, which falls to the else branch and throws.
            when (s.getOrNull(i)) {
                ',' -> i++
                '}' -> {
                    i++
                    return out
                }
                else -> throw IllegalArgumentException("obj")
            }
        }
    }

    private fun arr(): List<Any?> {
        val out = ArrayList<Any?>()
        expect('[')
        skip()
        if (s.getOrNull(i) == ']') {
            i++
            return out
        }
        while (true) {
            out.add(value())
            skip()
            when (s.getOrNull(i)) {
                ',' -> i++
                ']' -> {
                    i++
                    return out
                }
                else -> throw IllegalArgumentException("arr")
            }
        }
    }

    private fun str(): String {
        require(s.getOrNull(i) == '"') { "str" }
        val sb = StringBuilder()
        i++
        while (i < s.length && s[i] != '"') {
            // A backslash starts an escape that is decoded here, so \" adds a quote instead
            // of ending the string.
            if (s[i] == '\\') {
                i++
                if (i < s.length) {
                    // Any other escaped character is appended as itself, so an escaped backslash,
                    // quote or slash yields that character.
                    when (s[i]) {
                        'n' -> sb.append('\n')
                        't' -> sb.append('\t')
                        'r' -> sb.append('\r')
                        'b' -> sb.append('\b')
                        'f' -> sb.append('\u000C')
                        'u' -> {
                            require(i + 4 < s.length) { "str esc" }
                            // Reads the four hex digits after u, e.g. 0041 gives 65, which is 'A'.
                            // Then i += 4 leaves i on the last digit, so the shared i++ steps past
                            // it.
                            sb.append(s.substring(i + 1, i + 5).toInt(16).toChar())
                            i += 4
                        }
                        else -> sb.append(s[i])
                    }
                    i++
                }
                continue
            }
            if (i < s.length) {
                sb.append(s[i])
            }
            i++
        }
        // An unterminated string leaves the loop at end of input and fails here.
        require(i < s.length) { "str end" }
        i++
        return sb.toString()
    }

    private fun num(): Double {
        val start = i
        while (i < s.length && (s[i].isDigit() || s[i] in "+-.eE")) {
            i++
        }
        return s.substring(start, i).toDouble()
    }

    private fun word(w: String, v: Any?): Any? {
        // Only the prefix is checked, so the input truex consumes true and leaves x for the
        // caller.
        require(s.startsWith(w, i)) { "word" }
        i += w.length
        return v
    }
}
