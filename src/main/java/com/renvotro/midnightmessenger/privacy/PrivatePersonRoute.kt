/*
 * Describes a person route and validates its fields; PrivatePersonReply reuses the companion's
 * checks.
 */
package com.renvotro.midnightmessenger.privacy

import java.security.SecureRandom

data class PrivatePersonRoute(
    val username: String,
    val nonce: String,
    val accountId: String? = null,
) {
    init {
        require(validUsername(username) && validId(nonce) && (accountId == null || validId(accountId)))
    }

    override fun toString() = "PrivatePersonRoute(redacted)"

    companion object {
        /**
         * A lowercase letter, then 2 to 23 lowercase letters, digits or underscores: 3 to 24
         * characters in all.
         */
        fun validUsername(value: String) = Regex("[a-z][a-z0-9_]{2,23}").matches(value)
        fun validId(value: String) = Regex("[a-f0-9]{32}").matches(value)
        fun username(input: String) = input.trim().removePrefix("@").lowercase().also { require(validUsername(it)) }
        /**
         * 16 random bytes become 32 lowercase hex characters, so the result passes validId.
         */
        fun nonce() = ByteArray(16).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }
    }
}
