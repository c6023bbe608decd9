package com.renvotro.midnightmessenger.signalpilot

import java.security.SecureRandom

/**
 * The account identifier — 128 random bits as 32 lowercase hex.
 */
object AccountId {

    private val FORMAT = Regex("^[0-9a-f]{32}$")
    /**
     * 16 bytes print as 32 hex chars, matching FORMAT.
     */
    private const val BYTES = 16

    /** Fresh 128-bit identifier as 32 lowercase hex. */
    fun generate(random: SecureRandom = SecureRandom()): String =
        ByteArray(BYTES).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    /**
     * Anchored and lowercase only; uppercase hex or surrounding whitespace fails.
     */
    fun isValid(value: String): Boolean = FORMAT.matches(value)

    /** Returns the value if it is a valid identifier, otherwise throws IllegalArgumentException. */
    fun requireValid(value: String): String {
        require(isValid(value)) { "invalid account identifier" }
        return value
    }
}
