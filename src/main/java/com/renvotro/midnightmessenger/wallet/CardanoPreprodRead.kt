/*
 * Performs one consent-gated read of a single Preprod key address. It fetches the chain tip, then
 * the address info, and turns both into a CardanoPreprodAddressState. A local live() predicate is
 * checked before and after every network step and is also handed to each transport request. It
 * stops the read once the instance is closed, consent is withdrawn, or 30 seconds have passed.
 */
package com.renvotro.midnightmessenger.wallet

import java.io.IOException
import java.math.BigInteger
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** One complete present read for one caller-supplied Preprod address. */
class CardanoPreprodRead(
    private val transport: CardanoReadTransport = CardanoPreprodHttpsTransport(),
    private val clock: () -> Long = System::currentTimeMillis,
) : AutoCloseable {
    /**
     * Set before any validation, so every instance allows one check call only, even if that call
     * throws.
     */
    private val used = AtomicBoolean(false)
    private val closed = AtomicBoolean(false)

    @Throws(IOException::class, JSONException::class)
    fun check(address: String, allowed: () -> Boolean): CardanoPreprodAddressState {
        check(
            used.compareAndSet(false, true),
        ) {
            "A new address check needs new consent"
        }
        require(CardanoPreprod.keyAddress(address))
        val start = clock()
        // Still open, still allowed, and within 30 seconds of the start.
        fun live(): Boolean =
            !closed.get() &&
                allowed() &&
                clock()
                    .minus(start)
                    .let { elapsed -> elapsed in 0L..30_000L }

        // Elapsed time must stay within 0..30000 ms. For example, start 1000 and now 31001 gives
        // 30001, so live() fails. A clock that steps backwards gives a negative value and also
        // fails.
        check(live()) { "Check failed." }
        val tip =
            JSONArray(
                transport.request("tip", null) { live() },
            )
        check(live()) { "Check failed." }
        CardanoNetworkRead.validateTip(tip, clock())
        val request =
            JSONObject()
                .put("_addresses", JSONArray(listOf(address)))
                .toString()
                .toByteArray(Charsets.UTF_8)
        val info =
            try {
                JSONArray(transport.request("address_info", request) { live() })
            } finally {
                // Zeroes the encoded request bytes whether the request returned or threw.
                request.fill(0)
            }
        check(live()) { "Check failed." }
        val finish = clock()
        // Revalidates the same tip against the finish time rather than the start time.
        CardanoNetworkRead.validateTip(tip, finish)
        val snapshot = CardanoNetworkRead.parsePreprodAddress(info, address, finish)
        // An incomplete snapshot yields indexed false and a null testAda instead of a partial
        // balance.
        val result =
            CardanoPreprodAddressState(
                indexed = snapshot.complete,
                testAda = if (snapshot.complete) snapshot.ada else null,
                assets = snapshot.assets.toMap(),
                outputs = snapshot.outputs,
                slot = tip.getJSONObject(0).getLong("abs_slot"),
                checkedAt = finish,
            )
        // A last gate, so a result built after close or withdrawn consent is not returned.
        check(live()) { "Check failed." }
        return result
    }

    override fun close() {
        // Set before closing the transport, so a check running on another thread fails at its next
        // live() gate.
        closed.set(true)
        transport.close()
    }
}
