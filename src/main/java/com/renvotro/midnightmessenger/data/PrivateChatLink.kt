package com.renvotro.midnightmessenger.data

import com.renvotro.midnightmessenger.privacy.PrivatePersonRoute

/**
 * A local link between a carrier conversation and a username / account ID pair.
 * Both values are validated on construction.
 */
data class PrivateChatLink(val username: String, val accountId: String) {
    init {
        // Invalid values throw IllegalArgumentException, so no instance holds an unchecked pair.
        require(
            PrivatePersonRoute.validUsername(username) &&
                PrivatePersonRoute.validId(accountId)
        )
    }

    /**
     * Keeps both values out of logs.
     */
    override fun toString(): String = "PrivateChatLink(redacted)"
}
