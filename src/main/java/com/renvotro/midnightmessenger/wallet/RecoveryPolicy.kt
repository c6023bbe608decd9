/*
 * Checks a recovery phrase given as character arrays: a count other than 24 is reported before any
 * empty word is.
 */
package com.renvotro.midnightmessenger.wallet

object RecoveryPolicy {
    const val WORD_COUNT = 24
    const val CONFIRMATION_WORDS = 4

    fun validate(words: List<CharArray>): RecoveryValidation = when {
        words.size != WORD_COUNT -> RecoveryValidation.InvalidWordCount
        words.any { it.isEmpty() } -> RecoveryValidation.EmptyWord
        else -> RecoveryValidation.Valid
    }
}
