package com.renvotro.midnightmessenger.signalpilot

import android.content.Context
import com.renvotro.midnightmessenger.signal.SignalMessaging
import kotlinx.coroutines.runBlocking

/**
 * Pending wallet requests.
 *
 * A reply is accepted only while a non-expired [WalletAskSent] for the same peer + chain +
 * network is stored locally. All methods are pure functions of the stored list, so the store
 * can inject its clock.
 */
object WalletAsks {
    /**
     * 24 × 60 × 60,000 ms = 86,400,000 ms, one day.
     */
    const val WINDOW_MS = 24 * 60 * 60_000L
    /** Storage safety cap independent of any peer. */
    const val MAX_SENT = 100
    const val MAX_SHARED_PER_PEER = 4

    /** True iff [reply] has a valid address and answers a still-live ask to this peer. */
    fun accepts(sent: List<WalletAskSent>, peer: String, reply: ChatPayload.WalletReply, now: Long): Boolean =
        addressFits(reply.chain, reply.network, reply.address) && sent.any {
            // The age must fall in 0..WINDOW_MS, so asks stamped after now (negative age) never
            // match, and the window's end counts as live.
            it.peer == peer && it.chain == reply.chain && it.network == reply.network &&
                now - it.at in 0..WINDOW_MS
        }

    /** Drop expired entries, then the oldest beyond [MAX_SENT]. */
    fun prune(sent: List<WalletAskSent>, now: Long): List<WalletAskSent> =
        sent.filter { now - it.at in 0..WINDOW_MS }.sortedBy { it.at }.takeLast(MAX_SENT)

    /**
     * This checks shape only: 1 to 200 characters from '!' to '~', so spaces and non-ASCII fail,
     * and any chain other than midnight or cardano is false.
     */
    fun addressFits(chain: String, network: String, address: String): Boolean =
        address.isNotEmpty() && address.length <= 200 &&
            address.all { it in '!'..'~' } &&  // printable ASCII only
            when (chain) {
                // Midnight is prefix-only (checksums are unverified).
                "midnight" -> network in ChatPayload.WALLET_NETWORKS &&
                    (address.startsWith("mn_addr_${network}1") ||
                        address.startsWith("mn_shield-addr_${network}1"))
                "cardano" -> network in ChatPayload.WALLET_NETWORKS && address.startsWith("addr_test1")
                else -> false
            }

    /**
     * A username's wallet on [chain]/[network] as this phone knows it: [ada] is an address that
     * person shared with us, [status] "claimed" when there is one, "asked" while our request
     * waits, else "none".
     */
    class UsernameWallet(val displayName: String, val ada: String?, val status: String)

    /**
     * Looks [username] up in the directory; null when no such user. Blocking (run it off the main
     * thread); throws when private chats aren't open or the relay call fails.
     */
    fun lookUpUsername(context: Context, chain: String, network: String, username: String): UsernameWallet? {
        val relay = SignalMessaging.account?.founding ?: throw IllegalStateException()
        val entry = relay.lookup(username.trim().removePrefix("@")) ?: return null
        val shared = SignalMessaging.walletsOf(entry.accountId, chain, network).firstOrNull { addressFits(chain, network, it) }
        val status = when {
            shared != null -> "claimed"
            SignalMessaging.hasPendingWalletRequest(entry.accountId, chain, network) -> "asked"
            else -> "none"
        }
        return UsernameWallet(entry.displayUsername ?: username.trim().removePrefix("@"), shared, status)
    }

    /** Sends [username] a request for their [chain]/[network] address; true when it went out. Blocking. */
    fun askForUsername(context: Context, chain: String, network: String, username: String): Boolean {
        val relay = SignalMessaging.account?.founding ?: throw IllegalStateException()
        val entry = relay.lookup(username.trim().removePrefix("@")) ?: return false
        val problem = runBlocking { SignalMessaging.sendWalletRequest(context, entry.accountId, chain, network) }
        if (problem != null) throw IllegalStateException(problem)
        return true
    }

    fun chainName(chain: String) = if (chain == "cardano") "Cardano" else "Midnight"
    /**
     * Only the first character is capitalised, e.g. "preprod" becomes "Preprod".
     */
    fun networkName(network: String) = network.replaceFirstChar { it.uppercase() }
}
