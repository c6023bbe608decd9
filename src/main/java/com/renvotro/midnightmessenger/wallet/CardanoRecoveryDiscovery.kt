/*
 * Recovers a Cardano wallet's used addresses by scanning two address chains in windows, asking the
 * transport which derived addresses are indexed. Each instance runs one discovery, and close stops
 * any run in progress. Every step is checked by a local guard that requires the object to be open,
 * the caller's allowed() to hold and the run to be under 60 seconds old. The run reads a chain
 * tip, scans chain 0 and then chain 1 until 20 pairs in a row are fully unindexed, and reads a
 * second tip. It then checks that both tips agree before applying the account policy to the merged
 * result.
 */
package com.renvotro.midnightmessenger.wallet

import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

class CardanoRecoveryDiscovery(
    private val transport: CardanoReadTransport = CardanoHttpsTransport(),
    private val clock: () -> Long = { System.currentTimeMillis() },
) : AutoCloseable {
    private val used = AtomicBoolean(false)
    private val closed = AtomicBoolean(false)
    class LimitReached : IllegalStateException("Recovery discovery limit reached")

    override fun close() { closed.set(true); transport.close() }

    fun discover(
        derive: (account: Int, chain: Int, count: Int) -> List<String>,
        allowed: () -> Boolean,
        progress: (Int) -> Unit = {},
    ): CardanoDiscoveryResult {
        // A second call on the same instance fails here, even after the first call has finished.
        check(used.compareAndSet(false, true))
        val started = clock()
        // Elapsed time must be 0 to 60,000 ms, so a clock that moves backwards also ends the run.
        fun current() = !closed.get() && allowed() && (clock() - started).let { it in 0..60_000L }
        // Reads a non-negative whole number stored as Int or Long.
        fun integer(row: JSONObject, name: String): Long {
            val value = row.get(name)
            require(value is Int || value is Long)
            return (value as Number).toLong().also { require(it >= 0L) }
        }
        check(current())
        val firstTip = JSONArray(transport.request("tip", null) { current() })
        CardanoNetworkRead.validateTip(firstTip, clock())
        val epoch = integer(firstTip.getJSONObject(0), "epoch_no")
        val slot = integer(firstTip.getJSONObject(0), "abs_slot")
        val addresses = ArrayList<String>()
        // Index 0 and index 1 hold the state for chain 0 and chain 1.
        val zeroStreaks = intArrayOf(0, 0)
        val next = intArrayOf(0, 0)
        val indexedRows = JSONArray()
        val unindexedAddresses = LinkedHashSet<String>()
        for (chain in 0..1) {
        while (zeroStreaks[chain] < GAP) {
            check(current())
            if (next[chain] >= MAX_INDICES) throw LimitReached()
            // Window size example: with a streak of 15 and next at 90, the count is minOf(10, 5,
            // 10) = 5.
            val count = minOf(GAP / 2, GAP - zeroStreaks[chain], MAX_INDICES - next[chain])
            // The call passes the chain, then the next index, then the count, and two addresses
            // are expected for each index.
            val window = derive(chain, next[chain], count).toList()
            check(current())
            // Each window must be exactly count pairs, with no duplicates inside it and none
            // repeated from earlier windows.
            require(window.size == count * 2 && window.distinct().size == window.size && window.none { it in addresses })
            require(window.all { WalletAddresses.valid("USDCx", it) })
            val payload = org.json.JSONObject().put("_addresses", JSONArray(window)).toString().toByteArray(Charsets.UTF_8)
            // The request body is zeroed once the request completes, whether it succeeds or
            // throws.
            val rows = try { JSONArray(transport.request("address_info", payload) { current() }) } finally { payload.fill(0) }
            check(current())
            val unindexed = CardanoAddressCoverage.confirmUnindexed(transport, rows, window, clock()) { current() }
            repeat(rows.length()) { indexedRows.put(rows.getJSONObject(it)) }
            addresses += window
            unindexedAddresses += unindexed
            // The returned value is not used here; the call runs again over all rows gathered so
            // far.
            CardanoNetworkRead.parseDiscovery(indexedRows, addresses, clock())
            // A pair with any indexed address resets the gap; a fully unindexed pair extends it.
            window.chunked(2).forEach { chunk ->
                zeroStreaks[chain] = if (chunk.any { it !in unindexed }) 0 else zeroStreaks[chain] + 1
            }
            next[chain] += count
            progress(addresses.size)
            check(current())
        }
        }
        val lastTip = JSONArray(transport.request("tip", null) { current() })
        check(current())
        val now = clock()
        // The first tip is checked again against the same timestamp as the last tip.
        CardanoNetworkRead.validateTip(firstTip, now)
        CardanoNetworkRead.validateTip(lastTip, now)
        // Both tips must share the epoch and lie at most 120 slots apart.
        require(
            integer(lastTip.getJSONObject(0), "epoch_no") == epoch &&
                integer(lastTip.getJSONObject(0), "abs_slot") - slot in 0..120L
        )
        // The address list passed here is the one built up across both chains.
        val parsed = CardanoNetworkRead.parseDiscovery(indexedRows, addresses, now)
        CardanoAccountPolicy.requireDiscovery(
            next[0],
            next[1],
            addresses.size,
            parsed.indexedAddresses,
            unindexedAddresses.size,
        )
        check(current())
        // The history-empty count is replaced with the number of addresses confirmed unindexed.
        return CardanoDiscoveryResult(parsed.copy(historyEmptyAddresses = unindexedAddresses.size), next[0], next[1])
    }

    companion object {
        const val GAP = 20
        const val MAX_INDICES = 100
        const val MAX_ADDRESSES = 400
    }
}
