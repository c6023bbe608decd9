/*
 * Scans two derived address chains for addresses with history, ending each chain after twenty
 * unused index pairs in a row. Each object runs one scan: discover reads the tip, then loops
 * deriving a batch, querying address info and confirming unindexed addresses, and then rereads the
 * tip. Each step first checks that the object is open, still allowed and within its minute.
 */
package com.renvotro.midnightmessenger.wallet

import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

class CardanoPreprodRecoveryDiscovery(
    private val transport: CardanoReadTransport = CardanoPreprodHttpsTransport(),
    private val clock: () -> Long = System::currentTimeMillis,
) : AutoCloseable {
    companion object {
        const val GAP = 20
        const val MAX_INDICES = 100
        const val MAX_ADDRESSES = 400
    }

    /**
     * Set on the first discover call, so each instance runs at most one scan.
     */
    private val used = AtomicBoolean(false)
    private val closed = AtomicBoolean(false)

    class LimitReached : IllegalStateException("Recovery discovery limit reached")

    override fun close() {
        closed.set(true)
        transport.close()
    }

    fun discover(
        derive: (Int, Int, Int) -> List<String>,
        allowed: () -> Boolean,
        progress: (Int) -> Unit = {},
    ): CardanoPreprodDiscoveryResult {
        check(used.compareAndSet(false, true))
        val startedAt = clock()
        // Valid only while open, still allowed and within one minute of the start.
        fun ok(): Boolean = !closed.get() && allowed() &&
                clock() - startedAt in 0..60_000L
        check(ok())
        val initialTip = JSONArray(transport.request("tip", null) { ok() })
        CardanoNetworkRead.validateTip(initialTip, clock())
        // The epoch and absolute slot of the tip are kept to compare with the final tip after the
        // scan.
        val initialEpoch = initialTip.getJSONObject(0).nonNegativeInteger("epoch_no")
        val initialAbsSlot = initialTip.getJSONObject(0).nonNegativeInteger("abs_slot")
        val allInfos = JSONArray()
        val addresses = ArrayList<String>()
        val unindexedAddresses = linkedSetOf<String>()
        val nextIndexes = intArrayOf(0, 0)
        for (role in 0..1) {
            var consecutiveUnused = 0
            var nextIndex = 0
            while (consecutiveUnused < GAP) {
                check(ok())
                if (nextIndex >= MAX_INDICES) throw LimitReached()
                // Example: from zero, count is min(10, 20, 100) = 10. With 15 unused pairs so far,
                // it is 5. At index 95, it is 5 because of the index cap.
                val count = minOf(10, GAP - consecutiveUnused, MAX_INDICES - nextIndex)
                val batch = derive(role, nextIndex, count).toList()
                check(ok())
                // Each index yields two addresses, so a batch must hold count*2 distinct key
                // addresses not seen in earlier batches.
                require(
                    batch.size == count * 2 &&
                        batch.distinct().size == batch.size &&
                        batch.none(addresses::contains) &&
                        batch.all(CardanoPreprod::keyAddress)
                )
                val body = JSONObject().put("_addresses", JSONArray(batch)).toString()
                val bodyBytes = body.toByteArray(Charsets.UTF_8)
                val parsed = try {
                    JSONArray(transport.request("address_info", bodyBytes) { ok() })
                } finally {
                    // The request body is wiped once the call returns or fails.
                    bodyBytes.fill(0)
                }
                check(ok())
                val unindexed = CardanoPreprodAddressCoverage.confirmUnindexed(
                    transport,
                    parsed,
                    batch,
                    clock(),
                ) { ok() }
                for (position in 0 until parsed.length()) {
                    allInfos.put(parsed.getJSONObject(position))
                }
                addresses += batch
                unindexedAddresses += unindexed
                CardanoNetworkRead.parsePreprodDiscovery(allInfos, addresses, clock())
                // A pair counts as unused only when both of its addresses are unindexed.
                batch.chunked(2).forEach { pair ->
                    if (pair.all(unindexed::contains)) {
                        consecutiveUnused++
                    } else {
                        // Any pair with an indexed address restarts the gap count at zero.
                        consecutiveUnused = 0
                    }
                }
                nextIndex += count
                progress(addresses.size)
                check(ok())
            }
            nextIndexes[role] = nextIndex
        }
        // A second tip read brackets the scan: both tips must validate at completion time, share
        // an epoch and differ by 0 to 120 slots.
        val finalTip = JSONArray(transport.request("tip", null) { ok() })
        check(ok())
        val completedAt = clock()
        CardanoNetworkRead.validateTip(initialTip, completedAt)
        CardanoNetworkRead.validateTip(finalTip, completedAt)
        val finalEpoch = finalTip.getJSONObject(0).nonNegativeInteger("epoch_no")
        require(finalEpoch == initialEpoch)
        val finalAbsSlot = finalTip.getJSONObject(0).nonNegativeInteger("abs_slot")
        require(finalAbsSlot - initialAbsSlot in 0..120)
        val snapshot = CardanoNetworkRead.parsePreprodDiscovery(allInfos, addresses, completedAt)
        // Chain positions, the address total, the indexed count and the unindexed count are handed
        // to the account policy check.
        CardanoAccountPolicy.requireDiscovery(
            nextIndexes[0],
            nextIndexes[1],
            addresses.size,
            snapshot.indexedAddresses,
            unindexedAddresses.size,
        )
        check(ok())
        return CardanoPreprodDiscoveryResult(
            snapshot.copy(historyEmptyAddresses = unindexedAddresses.size),
            nextIndexes[0],
            nextIndexes[1],
        )
    }

    /**
     * Accepts only JSON integers of Int or Long type that are zero or more. Doubles, strings and
     * negatives fail the require.
     */
    private fun JSONObject.nonNegativeInteger(key: String): Long {
        val value = get(key)
        require(value is Int || value is Long)
        val longValue = (value as Number).toLong()
        require(longValue >= 0)
        return longValue
    }
}
