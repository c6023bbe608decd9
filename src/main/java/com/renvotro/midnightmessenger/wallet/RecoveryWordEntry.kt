/*
 * Helps the user type a BIP-39 recovery phrase. token finds the letters typed before a collapsed
 * cursor, suggestions matches them against the word list, and choose puts a picked word in place
 * of the token. choose works these out again from the same text and cursor, so it only accepts a
 * word that suggestions would offer.
 */
package com.renvotro.midnightmessenger.wallet

import com.bloxbean.cardano.client.crypto.bip39.MnemonicCode

object RecoveryWordEntry {
    private const val maxEntryLength = 512
    private const val minPrefixLength = 1
    private const val maxPrefixLength = 16
    private const val suggestionLimit = 6

    // The word list must be the full, unique, sorted, lowercase-only BIP-39 list.
    private val dictionary by lazy {
        // This runs on first use. If the check fails, that first access throws
        // IllegalStateException. Because the list is sorted, suggestions come out in alphabetical
        // order.
        MnemonicCode.INSTANCE.wordList
            .toList()
            .also { words ->
                check(
                    words.size == 2048 &&
                        words.distinct().size == 2048 &&
                        words == words.sorted() &&
                        words.all { it.matches(Regex("[a-z]+")) }
                )
            }
    }

    class Token(
        val start: Int,
        val end: Int,
        val prefix: String,
    ) {
        override fun toString() = "RecoveryWordToken(redacted)"
    }
    class Edit(
        val text: String,
        val cursor: Int,
    ) {
        override fun toString() = "RecoveryWordEdit(redacted)"
    }

    /**
     * Returns null unless the text is at most 512 chars and the cursor is collapsed inside it. The
     * token spans out to whitespace, but prefix is only the part before the cursor. For example,
     * "abandon ab" with the cursor at 10 gives start 8, end 10 and prefix "ab".
     */
    fun token(text: String, start: Int, end: Int): Token? {
        if (
            text.length > maxEntryLength ||
            start != end ||
            start !in 0..text.length
        ) {
            return null
        }
        var tokenStart = start
        while (tokenStart > 0 && !text[tokenStart - 1].isWhitespace()) tokenStart -= 1
        var tokenEnd = start
        while (tokenEnd < text.length && !text[tokenEnd].isWhitespace()) tokenEnd += 1
        // There is no prefix, and so no token, when the cursor sits in whitespace or at the start
        // of a token.
        if (tokenStart == tokenEnd || start == tokenStart) return null
        val prefix = text.substring(tokenStart, start).lowercase()
        if (prefix.length !in minPrefixLength..maxPrefixLength) return null
        if (!prefix.all { it in 'a'..'z' }) return null
        return Token(tokenStart, tokenEnd, prefix)
    }

    /**
     * Returns at most 6 words. If the text already has 512 chars, a word must be at least one char
     * shorter than the token to pass the length check.
     */
    fun suggestions(text: String, start: Int, end: Int): List<String> {
        val active = token(text, start, end) ?: return emptyList()
        return dictionary
            .asSequence()
            .filter {
                // The completed word plus a trailing space must still fit the entry limit.
                it.startsWith(active.prefix) &&
                    text.length - (active.end - active.start) +
                    it.length +
                    " ".length <= maxEntryLength
            }
            .take(suggestionLimit)
            .toList()
    }

    /**
     * Throws IllegalArgumentException if there is no token, if the word was not offered, or if
     * singleWord is set while other text remains. For example, "abandon ab" with "ability" gives
     * "abandon ability " and cursor 16.
     */
    fun choose(
        text: String,
        start: Int,
        end: Int,
        word: String,
        singleWord: Boolean,
    ): Edit {
        val active = requireNotNull(token(text, start, end))
        require(word in suggestions(text, start, end))
        require(!singleWord || (active.start == 0 && active.end == text.length))
        val suffix = if (singleWord || active.end != text.length) "" else " "
        val replaced = text.replaceRange(active.start, active.end, word + suffix)
        require(replaced.length <= maxEntryLength)
        return Edit(replaced, active.start + word.length + suffix.length)
    }

    /**
     * Counts runs of non-whitespace. Blank text gives 0.
     */
    fun count(text: String): Int {
        val words = text.trim()
        return if (words.isEmpty()) 0 else words.split(Regex("\\s+")).size
    }

    /**
     * Returns the 1-based position of the first unknown word, ignoring case, or null if there is
     * none. The last word counts as finished only after trailing whitespace, so "abandon xyz"
     * gives null and "abandon xyz " gives 2.
     */
    fun firstUnknownCompleted(text: String): Int? {
        val words = text.trim().split(Regex("\\s+")).filter(String::isNotEmpty)
        val completed = if (text.lastOrNull()?.isWhitespace() == true) {
            words
        } else {
            words.dropLast(1)
        }
        return completed.indexOfFirst { it.lowercase() !in dictionary }.takeIf { it >= 0 }?.plus(1)
    }
}
