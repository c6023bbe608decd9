/*
 * Reads Cardano chain state through a transport to quote a USDCx transfer, or to rebuild a
 * previously reviewed plan and confirm it is unchanged. Both public entry points go through read.
 * It validates the arguments, reads the tip and epoch parameters, and queries addresses in batches
 * with coverage checks. It then rereads the tip, turns the rows into inputs, and either selects a
 * new plan or rebuilds the reviewed one and compares review ids. Every network step is gated by
 * current(), which fails once the reader is closed, allowed() turns false, or 60 seconds have
 * passed since the start.
 */
package com.renvotro.midnightmessenger.wallet

import com.bloxbean.cardano.client.transaction.spec.Transaction
import org.json.JSONArray
import org.json.JSONObject
import java.math.BigInteger
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Single-use reader that quotes a Cardano USDCx payment or revalidates a reviewed one.
 */
internal class CardanoPaymentQuoteReader(
  private val transport: CardanoReadTransport = CardanoHttpsTransport(),
  private val clock: () -> Long = System::currentTimeMillis,
) : AutoCloseable {
  /**
   * Set on the first read, so a second quote or revalidate on the same instance fails the check,
   * even if the first read threw.
   */
  private val used = AtomicBoolean(false)
  private val closed = AtomicBoolean(false)

  override fun close() {
    // Setting closed before closing the transport makes every later current() check in an
    // in-flight read return false.
    closed.set(true)
    transport.close()
  }

  fun quote(
    requestedAddresses: List<String>,
    recipient: String,
    amount: BigInteger,
    progress: (Int) -> Unit = {},
    allowed: () -> Boolean,
  ): CardanoPaymentQuote = read(requestedAddresses, recipient, amount, null, progress, allowed)

  /**
   * Returns nothing: success means the freshly rebuilt plan matched the reviewed one, and any
   * drift surfaces as an exception.
   */
  fun revalidate(addresses: List<String>, reviewed: CardanoTransferPlan, allowed: () -> Boolean) {
    read(addresses, reviewed.recipient, reviewed.amount, reviewed, {}, allowed)
  }

  private fun read(
    requestedAddresses: List<String>,
    recipient: String,
    amount: BigInteger,
    reviewed: CardanoTransferPlan?,
    progress: (Int) -> Unit,
    allowed: () -> Boolean,
  ) = run {
    val addresses = requestedAddresses.toList()
    // This runs before argument validation, so even a call with invalid arguments consumes the
    // reader.
    check(used.compareAndSet(false, true))
    check(allowed())
    // Either a pair of addresses or 80..400 addresses in groups of four, all distinct.
    require(
      (addresses.size == 2 || (addresses.size in 80 until 401 && addresses.size % 4 == 0)) &&
        addresses.distinct().size == addresses.size,
    )
    addresses.forEach { require(WalletAddresses.valid("USDCx", it)) }
    require(recipient !in addresses && WalletAddresses.valid("USDCx", recipient))
    require(amount > BigInteger.ZERO && amount <= CardanoAmounts.MAX)
    val started = clock()
    // With started = 1000, a clock of 61001 gives 60001 and fails; a clock that moved backwards
    // gives a negative value and also fails.
    fun current(): Boolean =
      !closed.get() && allowed() && (clock() - started) in 0..60_000
    check(current())
    val tip = JSONArray(transport.request("tip", null) { current() })
    CardanoNetworkRead.validateTip(tip, started)
    val epoch = tip.getJSONObject(0).integer("epoch_no")
    require(epoch in 0..9_999_999)
    check(current())
    val epochParams = JSONArray(transport.request("epoch_params?_epoch_no=$epoch", null) { current() })
    val parameters = parameters(epochParams, epoch, tip.getJSONObject(0).integer("abs_slot"), started)
    val rows = JSONArray()
    val noHistory = linkedSetOf<String>()
    var checked = 0
    // 80 addresses make four requests of 20, and progress receives 20, 40, 60 and 80.
    addresses.chunked(20).forEach { batch ->
      check(current())
      val body = JSONObject().put("_addresses", JSONArray(batch)).toString().toByteArray(Charsets.UTF_8)
      val response = try {
        JSONArray(transport.request("address_info", body) { current() })
      } finally {
        // The request body is zeroed whether the request returned or threw.
        body.fill(0)
      }
      check(current())
      try {
        // Addresses confirmed as having no history are collected here and later passed to inputs
        // for the discovery check.
        noHistory += CardanoAddressCoverage.confirmUnindexed(transport, response, batch, clock()) { current() }
      } catch (_: CardanoAddressCoverage.Incomplete) {
        throw IncompleteCoverage()
      }
      for (index in 0 until response.length()) rows.put(response.getJSONObject(index))
      checked += batch.size
      progress(checked)
      check(current())
    }
    check(current())
    val tipEnd = JSONArray(transport.request("tip", null) { current() })
    val finished = clock()
    require(finished >= started && finished - started <= 60_000) { "Check expired" }
    // The starting tip is validated again against the finish time, not just the start.
    CardanoNetworkRead.validateTip(tip, finished)
    CardanoNetworkRead.validateTip(tipEnd, finished)
    require(tipEnd.getJSONObject(0).integer("epoch_no") == epoch) { "Epoch changed" }
    val endSlot = tipEnd.getJSONObject(0).integer("abs_slot")
    // The slot may not go backwards and may advance at most 120 slots: a start at 1000 with an end
    // at 1121 fails.
    require(endSlot >= tip.getJSONObject(0).integer("abs_slot") && endSlot - tip.getJSONObject(0).integer("abs_slot") <= 120) { "Provider changed" }
    parameters.validate(finished)
    val inputs =
      inputs(rows, addresses, finished, noHistory).apply {
        check(current())
      }
    if (inputs.isEmpty()) throw CardanoTransactions.InsufficientTokens()
    // Only the large address sets pass the address list along; a pair passes null.
    val contiguousIndexes = addresses.takeIf { it.size >= 80 }
    val plan =
      if (reviewed == null) {
        CardanoTransactions.selectAndPrepare(addresses.first(), recipient, amount, inputs, parameters, finished, contiguousIndexes)
      } else {
        check(reviewed.current(finished) && reviewed.account == addresses.first()) { "Review expired or changed" }
        val unsigned = reviewed.unsignedBytes()
        val previous = try {
          Transaction.deserialize(unsigned)
        } finally {
          unsigned.fill(0)
        }
        // The reviewed ttl must lie after the end slot and within 900 slots of it: with endSlot
        // 5000, a ttl of 5900 passes and 5901 fails.
        require(previous.body.ttl > endSlot && previous.body.ttl - endSlot <= 900) { "Transaction expired" }
        // Each reviewed input must match exactly one freshly read input by hash and index, or
        // coverage is treated as incomplete. The rebuilt plan must then produce a byte-identical
        // review id.
        CardanoTransactions.prepare(
          addresses.first(),
          recipient,
          amount,
          previous.body.inputs.map { needed ->
            inputs.singleOrNull { it.txHash == needed.transactionId && it.index == needed.index } ?: throw IncompleteCoverage()
          },
          parameters.copy(slot = previous.body.ttl - 900),
          finished,
          contiguousIndexes,
        ).also { fresh -> check(MessageDigest.isEqual(reviewed.reviewId(), fresh.reviewId())) { "Inputs or fees changed" } }
      }
    check(current())
    // The token count ignores one fixed asset key and counts the remaining distinct keys; the
    // review id is rendered as two lowercase hex digits per byte.
    CardanoPaymentQuote(
      recipient,
      amount,
      plan.fee,
      plan.recipientAda,
      plan.changeAda,
      inputs.size,
      inputs.flatMap { it.assets.keys }.filterNot { it == "1f3aec8bfe7ea4fe14c5f121e2a92e301afe414147860d557cac7e345553444378" }.distinct().size,
      started,
      addresses.size,
      plan.selectedInputCount,
      plan.witnessCount,
      plan.reviewId().joinToString("") { "%02x".format(it.toInt() and 255) },
      plan,
      noHistory.size,
    )
  }

  class IncompleteCoverage : IllegalArgumentException("Address coverage incomplete")

  class UnsupportedProtocol(
    val major: Long,
  ) : IllegalArgumentException("Cardano protocol compatibility review required")

  class UnsupportedOutput : IllegalArgumentException("Unsupported output")

  companion object {
    /**
     * Only Int or Long JSON values are accepted, and they must be non-negative, so numeric strings
     * or decimals are rejected.
     */
    private fun JSONObject.integer(name: String): Long =
      when (val value = get(name)) {
        is Int -> value.toLong()
        is Long -> value
        else -> throw IllegalArgumentException("Failed requirement.")
      }.also { require(it >= 0) }

    internal fun parameters(rows: JSONArray, epoch: Long, slot: Long, checkedAt: Long): CardanoParameters {
      require(rows.length() == 1)
      val row = rows.getJSONObject(0)
      require(row.integer("epoch_no") == epoch)
      val major = row.integer("protocol_major")
      // Only protocol majors 9 and 10 pass; anything else carries its value in
      // UnsupportedProtocol.
      if (major !in 9 until 11) throw UnsupportedProtocol(major)
      val coins =
        row.get("coins_per_utxo_size") as? String ?: throw IllegalArgumentException("Failed requirement.")
      // One to six digits with no leading zero: "4310" passes, while "0" and "1000000" are
      // rejected.
      require(coins.matches(Regex("[1-9][0-9]{0,5}")))
      return CardanoParameters(
        row.integer("min_fee_a"),
        row.integer("min_fee_b"),
        coins.toLong(),
        row.intField("max_tx_size"),
        row.intField("max_val_size"),
        slot,
        checkedAt,
      ).also { it.validate(checkedAt) }
    }

    /**
     * Narrows to Int, rejecting values above Int.MAX_VALUE instead of truncating them.
     */
    private fun JSONObject.intField(name: String) =
      integer(name).let { require(it <= Int.MAX_VALUE); it.toInt() }

    internal fun inputs(
      rows: JSONArray,
      addresses: List<String>,
      now: Long,
      noHistory: Set<String> = emptySet(),
    ): List<CardanoInput> {
      // Coverage is confirmed over all rows before any output is parsed.
      try {
        CardanoAddressCoverage.requireDiscoveryComplete(rows, addresses, noHistory, now)
      } catch (_: CardanoAddressCoverage.Incomplete) {
        throw IncompleteCoverage()
      }
      val result = mutableListOf<CardanoInput>()
      for (rowIndex in 0 until rows.length()) {
        val row = rows.getJSONObject(rowIndex)
        val owner = row.getString("address")
        val outputs = row.getJSONArray("utxo_set")
        for (index in 0 until outputs.length()) {
          val output = outputs.getJSONObject(index)
          // Each of these fields must be present and null.
          listOf("datum_hash", "inline_datum", "reference_script").forEach {
            // A missing key and a non-null value are both rejected, so the field has to be
            // explicitly null.
            if (!output.has(it) || !output.isNull(it)) throw UnsupportedOutput()
          }
          val assets = output.getJSONArray("asset_list")
          val tokens =
            sortedMapOf<String, BigInteger>().apply {
              for (tokenIndex in 0 until assets.length()) {
                val token = assets.getJSONObject(tokenIndex)
                // The key is policy_id followed by asset_name; a repeated key overwrites the
                // earlier quantity, and the sorted map keeps the keys ordered.
                put(
                  token.getString("policy_id") + token.getString("asset_name"),
                  BigInteger(token.getString("quantity")),
                )
              }
            }
          // The owner comes from the enclosing row, not from the output itself.
          result +=
            CardanoInput(
              output.getString("tx_hash"),
              output.integer("tx_index").toInt(),
              owner,
              BigInteger(output.getString("value")),
              tokens.toMap(),
            )
        }
      }
      return result.toList()
    }
  }
}
