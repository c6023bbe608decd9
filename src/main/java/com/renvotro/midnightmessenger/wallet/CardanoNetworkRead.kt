/*
 * Reads the on-chain state of exactly two wallet addresses from a provider and turns the reply
 * into a CardanoAddressSnapshot. check fetches the chain tip, verifies it is recent, posts the
 * addresses, re-verifies the tip against the finish time and then parses. The caller's
 * stillAllowed callback is polled between steps and is also handed to the transport. The companion
 * parsers share one bounded routine that totals lovelace, one fixed USDCx unit and all other
 * assets across the returned outputs, rejecting replies that break shape, range, duplicate or
 * count rules. Each instance runs check at most once, and close releases the transport.
 */
package com.renvotro.midnightmessenger.wallet

import java.math.BigInteger
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

class CardanoNetworkRead(
    private val transport: CardanoReadTransport = CardanoHttpsTransport()
) : AutoCloseable {
    /**
     * Set on the first check call, so any later call on the same instance fails, even if the first
     * one threw.
     */
    private val started = AtomicBoolean(false)

    override fun close() = transport.close()

    /**
     * Failures surface as IllegalArgumentException or IllegalStateException, and stillAllowed
     * returning false at any checkpoint aborts with "Check failed."
     */
    fun check(
        addresses: List<String>,
        now: Long,
        stillAllowed: () -> Boolean
    ): CardanoAddressSnapshot {
        check(started.compareAndSet(false, true)) { "A new check needs new consent" }
        require(addresses.size == 2 && addresses.distinct().size == 2 &&
            addresses.all { WalletAddresses.valid("USDCx", it) })
        check(stillAllowed()) { "Check failed." }
        // The tip is fetched first so the provider can be judged fresh before any address data is
        // requested.
        val tip = JSONArray(transport.request("tip", null, stillAllowed))
        validateTip(tip, now)
        check(stillAllowed()) { "Check failed." }
        val body = JSONObject().put("_addresses", JSONArray(addresses)).toString().toByteArray()
        val response = try {
            JSONArray(transport.request("address_info", body, stillAllowed))
        } finally {
            // The request bytes are zeroed whether the request succeeds or throws.
            body.fill(0)
        }
        check(stillAllowed()) { "Check failed." }
        val checkedAt = System.currentTimeMillis()
        // The same tip is checked again against the arrival time, so a slow address_info reply can
        // leave a tip that is more than five minutes old and fail the check.
        validateTip(tip, checkedAt)
        val snapshot = parse(response, addresses, checkedAt)
        check(stillAllowed()) { "Check failed." }
        return snapshot
    }

    companion object {
        /**
         * Expects a single element whose block_time, in seconds, falls from five minutes before to
         * one minute after now, in milliseconds. For example, now = 1_000_000_000 with block_time
         * 999_800 gives 999_800_000, which lies inside 999_700_000..1_000_060_000 and passes,
         * while 999_600 is stale.
         */
        internal fun validateTip(tip: JSONArray, now: Long) {
            require(tip.length() == 1)
            val value = tip.getJSONObject(0)
            val blockTime = value.exactLong("block_time")
            // Upper bound on now leaves room for the future tolerance without overflow
            require(blockTime in 0..9_223_372_036_854_775L && now in 0..<9_223_372_036_854_715_808L)
            // The bound on blockTime keeps this product within Long range.
            val blockMs = blockTime * 1_000L
            require(blockMs in (now - 300_000L)..(now + 60_000L)) { "Provider tip is stale" }
            require(value.exactLong("abs_slot") > 0L)
        }

        /**
         * Only integral JSON numbers are accepted, so 5.0 or "5" is rejected, and negative values
         * fail.
         */
        private fun JSONObject.exactLong(name: String): Long {
            val value = get(name)
            require(value is Long || value is Int)
            return (value as Number).toLong().also { require(it >= 0L) }
        }

        /**
         * Amounts must be unsigned decimal strings with no leading zeros, at most 20 digits and no
         * greater than CardanoAmounts.MAX; a bare JSON number is rejected.
         */
        private fun quantity(value: Any): BigInteger {
            require(value is String && value.matches(Regex("0|[1-9][0-9]{0,19}")))
            return BigInteger(value).also { require(it <= CardanoAmounts.MAX) }
        }

        internal fun parse(
            rows: JSONArray,
            requested: List<String>,
            checkedAt: Long
        ): CardanoAddressSnapshot {
            require(requested.size == 2 && requested.distinct().size == 2 &&
                requested.all { WalletAddresses.valid("USDCx", it) })
            return parseWindow(rows, requested, checkedAt)
        }

        /**
         * The callers differ in their address caps: 80 here, 400 for discovery and 1 for a single
         * preprod address.
         */
        internal fun parseWindow(
            rows: JSONArray,
            requested: List<String>,
            checkedAt: Long
        ): CardanoAddressSnapshot = parseBounded(rows, requested, checkedAt, 80)

        internal fun parseDiscovery(
            rows: JSONArray,
            requested: List<String>,
            checkedAt: Long
        ): CardanoAddressSnapshot = parseBounded(rows, requested, checkedAt, 400)

        /**
         * The preprod variants check addresses with CardanoPreprod.keyAddress and pass no USDCx
         * unit, so usdcx always stays zero.
         */
        internal fun parsePreprodAddress(
            rows: JSONArray,
            address: String,
            checkedAt: Long
        ): CardanoAddressSnapshot = parseBounded(
            rows, listOf(address), checkedAt, 1,
            addressValid = { CardanoPreprod.keyAddress(it) }, usdcxUnit = null
        )

        internal fun parsePreprodDiscovery(
            rows: JSONArray,
            requested: List<String>,
            checkedAt: Long
        ): CardanoAddressSnapshot = parseBounded(
            rows, requested, checkedAt, 400,
            addressValid = { CardanoPreprod.keyAddress(it) }, usdcxUnit = null
        )

        private fun parseBounded(
            rows: JSONArray,
            requested: List<String>,
            checkedAt: Long,
            addressLimit: Int,
            addressValid: (String) -> Boolean = {
                WalletAddresses.valid("USDCx", it)
            },
            usdcxUnit: String? = "1f3aec8bfe7ea4fe14c5f121e2a92e301afe414147860d557cac7e345553444378"
        ): CardanoAddressSnapshot {
            require(requested.size in 1..addressLimit &&
                requested.distinct().size == requested.size &&
                requested.all { addressValid(it) })
            // Rows may be missing for some addresses but never exceed the request, and missing
            // ones show as indexedAddresses below requestedAddresses.
            require(checkedAt >= 0 && rows.length() <= requested.size)
            val seen = LinkedHashSet<String>()
            val utxos = LinkedHashSet<String>()
            val assets = sortedMapOf<String, BigInteger>()
            var lovelace = BigInteger.ZERO
            var usdcx = BigInteger.ZERO
            var totalOutputs = 0
            for (rowIndex in 0 until rows.length()) {
                val row = rows.getJSONObject(rowIndex)
                val address: String = row["address"] as? String
                    ?: error("Invalid address response")
                // Each row must name a requested address that has not been seen yet and carry
                // script_address exactly false.
                require(address in requested && seen.add(address) &&
                    row.get("script_address") == false)
                val accountBalance = quantity(row["balance"])
                val output = row.getJSONArray("utxo_set")
                require(output.length() <= 100)
                var outputBalance = BigInteger.ZERO
                for (i in 0 until output.length()) {
                    val entry = output.getJSONObject(i)
                    val hash: String = entry["tx_hash"] as? String
                        ?: error("Invalid output")
                    require(hash.matches(Regex("[0-9a-f]{64}")))
                    val index = entry.exactLong("tx_index")
                    // A hash:index pair must be unique across every row, not only within one
                    // address.
                    require(index <= 65_535L && utxos.add("$hash:$index"))
                    val value = quantity(entry["value"])
                    require(value > BigInteger.ZERO)
                    outputBalance += value
                    // This 100-output cap spans all addresses combined, on top of the per-row cap.
                    require(++totalOutputs <= 100)
                    val assetRows = entry.getJSONArray("asset_list")
                    require(assetRows.length() <= 100)
                    // This set catches a unit repeated inside one output, while the same unit
                    // appearing in several outputs is summed.
                    val localAssets = LinkedHashSet<String>()
                    for (j in 0 until assetRows.length()) {
                        val asset = assetRows.getJSONObject(j)
                        val policy: String = asset["policy_id"] as? String
                            ?: error("Invalid asset")
                        val name: String = asset["asset_name"] as? String
                            ?: error("Invalid asset")
                        require(policy.matches(Regex("[0-9a-f]{56}")) &&
                            name.matches(Regex("([0-9a-f]{2}){0,32}")))
                        val unit = policy + name
                        require(localAssets.add(unit))
                        val amount = quantity(asset["quantity"])
                        require(amount > BigInteger.ZERO)
                        assets[unit] = (assets[unit] ?: BigInteger.ZERO) + amount
                        // At most 100 distinct units are allowed, and each running total stays
                        // within MAX.
                        require(assets.size <= 100 && assets.getValue(unit) <= CardanoAmounts.MAX)
                        if (unit == usdcxUnit) {
                            usdcx += amount
                        }
                    }
                }
                // For example, balance "3000000" with outputs 1000000 and 2000000 passes, but a
                // dropped output fails.
                require(outputBalance == accountBalance) { "Incomplete provider response" }
                lovelace += accountBalance
                // The totals are checked after each row, so no sum passes MAX.
                require(lovelace <= CardanoAmounts.MAX &&
                    usdcx <= CardanoAmounts.MAX)
            }
            // ada holds the lovelace total unchanged, and assets includes the USDCx unit.
            return CardanoAddressSnapshot(
                indexedAddresses = seen.size,
                requestedAddresses = requested.size,
                ada = lovelace,
                usdcx = usdcx,
                outputs = totalOutputs,
                checkedAt = checkedAt,
                assets = assets.toMap()
            )
        }
    }
}
