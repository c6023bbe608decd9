package com.renvotro.midnightmessenger.signalpilot

/**
 * The order in which group keys are shared with pending accounts: [first] leads, then the
 * owner and moderators, then everyone else.
 */
object KeyShareOrder {
    fun order(pending: List<String>, first: String?, owner: String?, moderators: List<String>): List<String> =
        pending.sortedWith(compareBy { account ->
            when {
                // first is tested before owner and moderators, so it leads even when it is also
                // one of them. A null first or owner matches no account.
                account == first -> 0
                owner == account || moderators.contains(account) -> 1
                else -> 2
            }
        })
}
