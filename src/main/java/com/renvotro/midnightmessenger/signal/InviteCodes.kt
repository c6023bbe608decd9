package com.renvotro.midnightmessenger.signal

/**
 * Short invite codes: 8 characters from the Crockford base-32 alphabet.
 */
object InviteCodes {
    const val SHORT_LENGTH = 8

    /**
     * Crockford canonical form: trim, uppercase, strip whitespace and '-', and map the
     * confusables I/L→1 and O→0. Anything that is not then an 8-character code comes back
     * only trimmed.
     */
    fun normalize(typed: String): String {
        val trimmed = typed.trim()
        val caps = trimmed.uppercase().filterNot { it.isWhitespace() || it == '-' }
        val folded = caps.map { when (it) { 'I', 'L' -> '1'; 'O' -> '0'; else -> it } }.joinToString("")
        // Anything else, such as a code containing U or of the wrong length, comes back trimmed
        // with its original case and separators.
        if (folded.length != SHORT_LENGTH || !folded.all { it in ALPHABET }) return trimmed
        return folded
    }

    private const val ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
}
