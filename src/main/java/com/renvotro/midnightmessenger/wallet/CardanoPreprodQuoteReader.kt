/*
 * Builds a one-time fee quote for an ADA send between two key addresses with different
 * credentials. quote reads the tip, that epoch's protocol parameters, the sender's address info
 * and UTXOs, then the tip again, and passes the inputs to CardanoPreprodAda.prepare. allowedAt is
 * checked again between steps, so closing the reader, a false predicate or passing 30 seconds
 * makes the next check fail.
 */
package com.renvotro.midnightmessenger.wallet

import java.math.BigInteger
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

internal class CardanoPreprodQuoteReader internal constructor(
    private val transport: CardanoReadTransport =
        CardanoPreprodHttpsTransport(),
    private val clock: () -> Long = { System.currentTimeMillis() },
) : AutoCloseable {
    private val used = AtomicBoolean(false)
    private val closed = AtomicBoolean(false)

    // The closed flag is set before the transport closes, so any later allowedAt check fails.
    override fun close() {
        closed.set(true)
        transport.close()
    }

    fun quote(
        account: String,
        recipient: String,
        amount: BigInteger,
        allowed: () -> Boolean,
    ): CardanoPreprodQuote {
        // Any second call on the same reader throws IllegalStateException, even if the first call
        // failed.
        check(used.compareAndSet(false, true))
        require(
            CardanoPreprod.keyAddress(account) &&
                CardanoPreprod.keyAddress(recipient),
        )
        // Sender and recipient credentials must differ, so a send to one's own credential is
        // refused.
        require(
            CardanoTransactions.credential(account) !=
                CardanoTransactions.credential(recipient),
        )
        require(amount > BigInteger.ZERO && amount <= CardanoAmounts.MAX)
        // Every later deadline check measures from this time, and the quote is stamped with it.
        val started = clock()
        check(allowedAt(allowed, started))
        val tip = JSONArray(
            transport.request("tip", null) { allowedAt(allowed, started) },
        )
        CardanoNetworkRead.validateTip(tip, started)
        check(allowedAt(allowed, started))
        val epochField = tip.getJSONObject(0).get("epoch_no")
        val epoch = epochField.integer()
        require(epoch <= 9_999_999)
        val slot = tip.getJSONObject(0).get("abs_slot").integer()
        // Parameters are requested for the first tip's epoch, and parameters() requires the
        // returned row to match it.
        val params = JSONArray(
            transport.request("epoch_params?_epoch_no=$epoch", null) {
                allowedAt(allowed, started)
            },
        )
        val parameters = parameters(params, epoch, slot, started)
        check(allowedAt(allowed, started))
        // The body lists only the sender address, and the finally block zeroes its bytes even if
        // the request throws.
        val requestBytes = JSONObject().put(
            "_addresses",
            JSONArray(listOf(account)),
        ).toString().toByteArray()
        val info = try {
            JSONArray(
                transport.request("address_info", requestBytes) {
                    allowedAt(allowed, started)
                },
            )
        } finally {
            requestBytes.fill(0)
        }
        check(allowedAt(allowed, started))
        val source = CardanoNetworkRead.parsePreprodAddress(
            info,
            account,
            clock(),
        )
        if (!source.complete) {
            throw CardanoPreprodQuoteUnavailable(CardanoPreprodQuoteFailure.UNINDEXED)
        }
        // The balance must strictly exceed the amount, so an equal balance also throws
        // INSUFFICIENT_ADA.
        if (source.ada <= amount) {
            throw CardanoPreprodQuoteUnavailable(CardanoPreprodQuoteFailure.INSUFFICIENT_ADA)
        }
        val infoEntries =
            info.getJSONObject(0).getJSONArray("utxo_set")
        val inputs = ArrayList<CardanoInput>()
        repeat(infoEntries.length()) { index ->
            val item = infoEntries.getJSONObject(index)
            // Each key must be present and JSON null; a missing key, a datum or a reference script
            // makes the output unsupported.
            listOf("datum_hash", "inline_datum", "reference_script").forEach { key ->
                if (!item.has(key) || !item.isNull(key)) {
                    throw CardanoPreprodQuoteUnavailable(
                        CardanoPreprodQuoteFailure.UNSUPPORTED_OUTPUT,
                    )
                }
            }
            val items = item.getJSONArray("asset_list")
            // Asset keys join policy id and asset name and are kept sorted; a duplicate key
            // overwrites the earlier quantity.
            val assets = sortedMapOf<String, BigInteger>()
            repeat(items.length()) { assetIndex ->
                val asset = items.getJSONObject(assetIndex)
                assets[asset.getString("policy_id") + asset.getString("asset_name")] =
                    BigInteger(asset.getString("quantity"))
            }
            inputs.add(
                CardanoInput(
                    item.getString("tx_hash"),
                    item.get("tx_index").integer().toInt(),
                    account,
                    BigInteger(item.getString("value")),
                    assets,
                ),
            )
        }
        // A second tip read after the UTXO fetch bounds how far the chain moved during the reads.
        val endTip = JSONArray(
            transport.request("tip", null) { allowedAt(allowed, started) },
        )
        val reviewed = clock()
        check(allowedAt(allowed, started))
        CardanoNetworkRead.validateTip(tip, reviewed)
        CardanoNetworkRead.validateTip(endTip, reviewed)
        require(endTip.getJSONObject(0).get("epoch_no").integer() == epoch)
        val endSlot = endTip.getJSONObject(0).get("abs_slot").integer()
        // The end slot may be at most 120 slots past the first: from slot 1000, 1120 passes, while
        // 1121 or any slot below 1000 fails.
        require(endSlot >= slot && endSlot - slot <= 120)
        val plan = CardanoPreprodAda.prepare(
            account,
            recipient,
            amount,
            inputs,
            parameters,
            reviewed,
        )
        check(allowedAt(allowed, started))
        return CardanoPreprodQuote(
            recipient,
            amount,
            plan.fee,
            plan.changeAda,
            inputs.size,
            source.assets.size,
            started,
        )
    }

    // Still open, still allowed, and within 30 seconds of the start.
    private fun allowedAt(allowed: () -> Boolean, started: Long): Boolean {
        if (!closed.get() && allowed()) {
            val elapsed = clock() - started
            // An elapsed time of 30,000 ms passes and 30,001 fails; a clock moving backwards gives
            // a negative elapsed time, which also fails.
            if (elapsed >= 0 && elapsed < 30_001L) {
                return true
            }
        }
        return false
    }

    companion object {
        /**
         * Accepts only Int or Long JSON values of zero or more, rejecting strings, doubles and
         * negatives.
         */
        private fun Any.integer(): Long {
            require(this is Int || this is Long)
            val value = (this as Number).toLong()
            require(value >= 0)
            return value
        }

        internal fun parameters(
            rows: JSONArray,
            epoch: Long,
            slot: Long,
            now: Long,
        ): CardanoParameters {
            // Exactly one row is expected, and its epoch must equal the tip's epoch.
            require(rows.length() == 1)
            val item = rows.getJSONObject(0)
            require(item.get("epoch_no").integer() == epoch)
            // Any protocol major version other than 11 throws UNSUPPORTED_PROTOCOL.
            if (item.get("protocol_major").integer() != 11L) {
                throw CardanoPreprodQuoteUnavailable(
                    CardanoPreprodQuoteFailure.UNSUPPORTED_PROTOCOL,
                )
            }
            val cost = item.get("coins_per_utxo_size")
            // The cost must be a string of one to six digits with no leading zero: "4310" passes,
            // while "0" or "1234567" fail.
            require(
                cost is String && Regex("[1-9][0-9]{0,5}").matches(cost),
            )
            fun size(key: String): Int {
                val value = item.get(key).integer()
                require(value <= Int.MAX_VALUE)
                return value.toInt()
            }
            val value = CardanoParameters(
                item.get("min_fee_a").integer(),
                item.get("min_fee_b").integer(),
                cost.toLong(),
                size("max_tx_size"),
                size("max_val_size"),
                slot,
                now,
            )
            value.validate(now)
            return value
        }
    }
}
