/*
 * Reads a Cardano preprod account's on-chain state and hands one consistent snapshot to a quote, a
 * payment preparation or a revalidation. Each public method delegates to the private read. That
 * method validates the owner address window, then fetches the tip, the epoch parameters and
 * address info in batches of 20. It builds the inputs, re-reads the tip and checks slot drift
 * before calling its consumer. Closing the reader, a false allowed callback or passing 60 seconds
 * since the start makes every check on current() fail. current() is also handed to each transport
 * request.
 */
package com.renvotro.midnightmessenger.wallet

import java.math.BigInteger
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

class CardanoPreprodAccountQuoteReader(
    private val transport: CardanoReadTransport = CardanoPreprodHttpsTransport(),
    private val clock: () -> Long = System::currentTimeMillis,
) : AutoCloseable {
    /**
     * Makes the reader single-use: read flips this once, so a second call to any public method
     * fails with IllegalStateException.
     */
    private val used = AtomicBoolean(false)
    private val closed = AtomicBoolean(false)

    /**
     * The closed flag is set before the transport closes, so any current() evaluated from then on
     * returns false.
     */
    override fun close() {
        closed.set(true)
        transport.close()
    }

    fun quote(
        ownerWindow: List<String>,
        recipient: String,
        amount: BigInteger,
        allowed: () -> Boolean,
    ): CardanoPreprodQuote = read(ownerWindow, recipient, amount, allowed) { window, utxos, parameters, slot, assetCount, started, checkpoint ->
        val review = CardanoPreprodAccountAda.prepare(
            account = window.first(),
            recipient = recipient,
            amount = amount,
            inputs = utxos,
            parameters = parameters,
            now = slot,
            ownerWindow = window,
        )
        // Confirms the snapshot is still open, allowed and under 60 seconds old after the fee
        // computation, before the quote is returned.
        check(checkpoint())
        CardanoPreprodQuote(
            recipient = recipient,
            amount = amount,
            fee = review.fee,
            change = review.changeAda,
            inputCount = utxos.size,
            assetCount = assetCount,
            checkedAt = started,
        )
    }

    // Construct the complete review while the current snapshot is still fresh.
    fun preparePayment(
        ownerWindow: List<String>,
        recipient: String,
        amount: BigInteger,
        identity: CardanoPreprodIdentity,
        allowed: () -> Boolean,
    ): CardanoPreprodReviewedPayment = read(
        ownerWindow, recipient, amount, allowed
    ) { window, utxos, parameters, slot, _, _, checkpoint ->
        CardanoPreprodReviewedPayment.prepare(
            account = window.first(),
            recipient = recipient,
            amount = amount,
            inputs = utxos,
            parameters = parameters,
            now = slot,
            ownerWindow = window,
            identity = identity,
            allowed = checkpoint,
        )
    }

    // Re-reads the account snapshot and revalidates the reviewed payment against it.
    fun revalidatePayment(
        review: CardanoPreprodReviewedPayment,
        identity: CardanoPreprodIdentity,
        reviewedHash: ByteArray,
        allowed: () -> Boolean,
    ): CardanoPreprodAccountSigningPlan = read(
        review.accountWindow(), review.destination, review.value, allowed
    ) { _, utxos, parameters, slot, _, _, checkpoint ->
        review.revalidate(utxos, parameters, identity, reviewedHash, slot, checkpoint)
    }

    /**
     * The consumer receives the copied window, the parsed inputs, the epoch parameters, the clock
     * reading taken after the last tip request, the discovered asset count, the start time and
     * current() as its checkpoint.
     */
    private fun <T> read(
        ownerWindow: List<String>,
        recipient: String,
        amount: BigInteger,
        allowed: () -> Boolean,
        consume: (List<String>, List<CardanoInput>, CardanoParameters, Long, Int, Long, () -> Boolean) -> T,
    ): T {
        check(used.compareAndSet(false, true))
        // With 80 addresses the window forms 40 pairs and 4 requests of 20; 400 gives 200 pairs
        // and 20 requests.
        require(ownerWindow.size in 80..400 && ownerWindow.size % 4 == 0)
        // Copies the caller's list so that later changes to it cannot alter the checks or the
        // requests.
        val window = ownerWindow.toList()
        require(window.distinct().size == window.size)
        require(window.all(CardanoPreprod::keyAddress))
        // Because the size is even, every chunk holds exactly two addresses. Each consecutive pair
        // must share one credential.
        require(window.chunked(2).all { CardanoTransactions.credential(it[0]) == CardanoTransactions.credential(it[1]) })
        val credentials = window.chunked(2).map { CardanoTransactions.credential(it[0]) }
        // Each pair must carry a credential that no other pair uses.
        require(credentials.distinct().size == credentials.size)
        // The recipient cannot hold any credential from the window, which rules out paying the
        // account itself.
        require(CardanoPreprod.keyAddress(recipient) && CardanoTransactions.credential(recipient) !in credentials)
        require(amount > BigInteger.ZERO && amount <= CardanoAmounts.MAX)
        val started = clock()
        // The read stays valid while open, allowed and within 60 seconds of its start.
        fun current(): Boolean =
            !closed.get() && allowed() && clock() - started in 0L..60_000L
        check(current())
        // The first tip fixes the epoch and the starting slot that the closing tip is later
        // compared against.
        val beginning = JSONArray(transport.request("tip", null, ::current))
        CardanoNetworkRead.validateTip(beginning, started)
        check(current())
        val epoch = integer(beginning.getJSONObject(0).get("epoch_no"))
        require(epoch <= 9_999_999L)
        val firstSlot = integer(beginning.getJSONObject(0).get("abs_slot"))
        val parameters = CardanoPreprodQuoteReader.parameters(
            JSONArray(transport.request("epoch_params?_epoch_no=$epoch", null, ::current)),
            epoch,
            firstSlot,
            started,
        )
        check(current())
        val addressEntries = JSONArray()
        val unindexed = linkedSetOf<String>()
        val scannedAddresses = mutableListOf<String>()
        for (chunk in window.chunked(20)) { // 20 addresses per request.
            check(current())
            val body = JSONObject().put("_addresses", JSONArray(chunk)).toString().toByteArray()
            val response = try {
                JSONArray(transport.request("address_info", body, ::current))
            } finally {
                // The request body is zeroed even when the request or its parsing throws.
                body.fill(0)
            }
            check(current())
            // The linked set drops duplicates, so an address confirmed unindexed twice counts
            // once.
            unindexed += CardanoPreprodAddressCoverage.confirmUnindexed(
                transport, response, chunk, clock(), ::current
            )
            for (index in 0 until response.length()) addressEntries.put(response.getJSONObject(index))
            scannedAddresses += chunk
            // The return value is dropped. The parse reruns over every entry scanned so far after
            // each batch, before the next request.
            CardanoNetworkRead.parsePreprodDiscovery(addressEntries, scannedAddresses, clock())
            check(current())
        }
        // The final parse covers the whole window. Its history-empty count is replaced with the
        // number of addresses confirmed unindexed.
        val discovery = CardanoNetworkRead.parsePreprodDiscovery(
            addressEntries, window, clock()
        ).copy(historyEmptyAddresses = unindexed.size)
        if (!discovery.coverageComplete) throw CardanoPreprodQuoteUnavailable(
            CardanoPreprodQuoteFailure.UNINDEXED
        )
        // The balance must be strictly greater than the amount. For example, a 5 ADA balance with
        // a 5 ADA amount is refused.
        if (discovery.ada <= amount) throw CardanoPreprodQuoteUnavailable(
            CardanoPreprodQuoteFailure.INSUFFICIENT_ADA
        )
        val utxos = mutableListOf<CardanoInput>()
        for (entryIndex in 0 until addressEntries.length()) {
            val entry = addressEntries.getJSONObject(entryIndex)
            val set = entry.getJSONArray("utxo_set")
            for (utxoIndex in 0 until set.length()) {
                val item = set.getJSONObject(utxoIndex)
                listOf("datum_hash", "inline_datum", "reference_script").forEach {
                    // Each of the three fields must be present and null. A missing field is
                    // rejected just like a populated one.
                    if (!item.has(it) || !item.isNull(it)) throw CardanoPreprodQuoteUnavailable(
                        CardanoPreprodQuoteFailure.UNSUPPORTED_OUTPUT
                    )
                }
                val assetItems = item.getJSONArray("asset_list")
                val assets = sortedMapOf<String, BigInteger>()
                for (assetIndex in 0 until assetItems.length()) {
                    val asset = assetItems.getJSONObject(assetIndex)
                    // The key joins policy id and asset name. A repeated key keeps the last
                    // quantity, and the sorted map orders the assets by key.
                    assets[asset.getString("policy_id") + asset.getString("asset_name")] =
                        BigInteger(asset.getString("quantity"))
                }
                utxos += CardanoInput(
                    txHash = item.getString("tx_hash"),
                    index = integer(item.get("tx_index")).toInt(),
                    address = entry.getString("address"),
                    lovelace = BigInteger(item.getString("value")),
                    assets = assets,
                )
            }
        }
        // The closing tip confirms the chain has not moved too far while the addresses were being
        // read.
        val endingSlot = JSONArray(transport.request("tip", null, ::current))
        val completed = clock()
        check(current())
        CardanoNetworkRead.validateTip(beginning, completed)
        CardanoNetworkRead.validateTip(endingSlot, completed)
        require(integer(endingSlot.getJSONObject(0).get("epoch_no")) == epoch)
        val final = integer(endingSlot.getJSONObject(0).get("abs_slot"))
        // The closing slot may not go backwards or run more than 120 slots past the first. For
        // example, 1000 to 1120 passes and 1000 to 1121 fails.
        require(final >= firstSlot && final - firstSlot <= 120)
        check(current())
        // The check runs again after consume, so a result produced once the window has lapsed is
        // never returned.
        return consume(window, utxos, parameters, completed, discovery.assets.size, started, ::current).also {
            check(current())
        }
    }

    private fun integer(value: Any): Long {
        // Only Int or Long JSON values are accepted. Decimals, strings and negative numbers are
        // rejected with IllegalArgumentException.
        require(value is Int || value is Long)
        return (value as Number).toLong().also { require(it >= 0) }
    }

}
