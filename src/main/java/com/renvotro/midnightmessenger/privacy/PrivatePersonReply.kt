/*
 * Holds a reply's username, nonce and account id; construction fails on any malformed value, and
 * toString hides all three.
 */
package com.renvotro.midnightmessenger.privacy

data class PrivatePersonReply(
    val username: String,
    val nonce: String,
    val accountId: String,
) {
    init {
        require(PrivatePersonRoute.validUsername(username))
        require(PrivatePersonRoute.validId(nonce))
        require(PrivatePersonRoute.validId(accountId))
    }

    override fun toString() = "PrivatePersonReply(redacted)"
}
