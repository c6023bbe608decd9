/*
 * Reads balance data for exactly 80 distinct valid addresses through the transport, in four
 * requests of 20 addresses each, and returns one snapshot. The chain tip is read before and after
 * these requests, and both tips must be in the same epoch and no more than 120 slots apart. If the
 * instance is closed, the caller's allowed() turns false or 60 seconds pass, the next check
 * throws. The history variant also collects addresses that CardanoAddressCoverage.confirmUnindexed
 * reports and passes them to requireComplete.
 */
package com.renvotro.midnightmessenger.wallet

import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

class CardanoAccountScan(
    private val transport: CardanoReadTransport = CardanoHttpsTransport(),
    private val clock: () -> Long = System::currentTimeMillis,
) : AutoCloseable {
    /**
     * Makes each instance single-use: a second call to scan or scanWithHistory fails its check,
     * even if the first call threw.
     */
    private val used = AtomicBoolean(false)
    private val closed = AtomicBoolean(false)

    /**
     * Once closed, current() is false, so an ongoing scan throws at its next check.
     */
    override fun close() {
        closed.set(true)
        transport.close()
    }

    fun scan(
        requestedAddresses: List<String>,
        allowed: () -> Boolean,
        progress: (Int) -> Unit = {},
    ): CardanoAddressSnapshot = scanInternal(requestedAddresses, allowed, progress, false)

    fun scanWithHistory(
        requestedAddresses: List<String>,
        allowed: () -> Boolean,
        progress: (Int) -> Unit = {},
    ): CardanoAddressSnapshot = scanInternal(requestedAddresses, allowed, progress, true)

    private fun scanInternal(
        requestedAddresses: List<String>,
        allowed: () -> Boolean,
        progress: (Int) -> Unit,
        confirmHistory: Boolean,
    ): CardanoAddressSnapshot {
        // Copies the caller's list so later changes to it cannot alter the batches.
        val addresses = requestedAddresses.toList()
        check(used.compareAndSet(false, true))
        require(
            addresses.size == 80 &&
                addresses.distinct().size == addresses.size &&
                addresses.all { WalletAddresses.valid("USDCx", it) },
        )
        val started = clock()
        // The scan stays valid only while open, allowed, and within 60 seconds of its start.
        fun current() = !closed.get() && allowed() && clock() - started in 0..60_000
        check(current())
        val firstTip = JSONArray(transport.request("tip", null, ::current))
        CardanoNetworkRead.validateTip(firstTip, clock())
        val firstEpoch = firstTip.getJSONObject(0).integer("epoch_no")
        val firstSlot = firstTip.getJSONObject(0).integer("abs_slot")
        val actualRows = JSONArray()
        val outputIndexStale = linkedSetOf<String>()
        var requested = 0
        // With 80 addresses, progress is called with 20, 40, 60 and 80.
        addresses.chunked(20).forEach { batch ->
            check(current())
            val body = JSONObject().put("_addresses", JSONArray(batch)).toString().toByteArray(Charsets.UTF_8)
            val rows = try {
                JSONArray(transport.request("address_info", body, ::current))
            } finally {
                // Zeroes the request bytes whether the request returned or threw.
                body.fill(0)
            }
            check(current())
            // Checks each batch on its own before its rows are kept. The result is discarded here.
            CardanoNetworkRead.parseWindow(rows, batch, clock())
            if (confirmHistory) {
                outputIndexStale += CardanoAddressCoverage.confirmUnindexed(
                    transport,
                    rows,
                    batch,
                    clock(),
                    ::current,
                )
            }
            repeat(rows.length()) { index -> actualRows.put(rows.getJSONObject(index)) }
            requested += batch.size
            progress(requested)
            check(current())
        }
        val lastTip = JSONArray(transport.request("tip", null, ::current))
        check(current())
        val now = clock()
        // Checks the first tip again against the final time.
        CardanoNetworkRead.validateTip(firstTip, now)
        CardanoNetworkRead.validateTip(lastTip, now)
        require(lastTip.getJSONObject(0).integer("epoch_no") == firstEpoch)
        val slotDeltaForScan = lastTip.getJSONObject(0).integer("abs_slot") - firstSlot
        // The slot must not move back and may advance by at most 120, so a first slot of 1000
        // accepts a last slot from 1000 to 1120.
        require(slotDeltaForScan in 0..120)
        val snapshot = if (confirmHistory)
            CardanoAddressCoverage.requireComplete(actualRows, addresses, outputIndexStale, now)
        else
            CardanoNetworkRead.parseWindow(actualRows, addresses, now)
        check(current())
        return snapshot
    }

    /**
     * Accepts only non-negative Int or Long values, so a string or a decimal fails the require.
     */
    private fun JSONObject.integer(name: String) = get(name).let { value ->
        require(value is Int || value is Long)
        (value as Number).toLong().also { require(it >= 0) }
    }
}
