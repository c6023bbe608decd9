/*
 * Remembers one pending conversation and route, then accepts a reply only if it matches that
 * route. begin throws while a route is still pending, so claim or clear must run between two
 * begins.
 */
package com.renvotro.midnightmessenger.privacy

internal class PrivatePersonReplyGuard {
    private var pending: Pair<String, PrivatePersonRoute>? = null

    fun begin(conversation: String, route: PrivatePersonRoute) {
        check(pending == null)
        pending = conversation to route
    }

    // The pending route is consumed by any claim, matching or not.
    fun claim(conversation: String, reply: PrivatePersonReply?, foreground: Boolean): PrivatePersonReply? {
        val route = pending
        pending = null
        // Returns null when the app is not in the foreground; a route with a null accountId
        // accepts any reply account.
        return reply?.takeIf {
            foreground &&
                route != null &&
                route.first == conversation &&
                route.second.nonce == it.nonce &&
                route.second.username == it.username &&
                (route.second.accountId == null || route.second.accountId == it.accountId)
        }
    }

    fun clear() {
        pending = null
    }

    override fun toString() = "PrivatePersonReplyGuard(redacted)"
}
