/*
 * Builds a Conway-era transaction that sends test ADA from one key address to a different key
 * address and returns the change, with every native asset from the inputs, to the sender. The
 * inputs are validated and summed first. A loop then searches for the fee: it builds the body at
 * the current fee and sizes it with a placeholder witness. The fee needed for that size becomes
 * the next guess, until the fee in the body covers it.
 */
package com.renvotro.midnightmessenger.wallet

import com.bloxbean.cardano.client.common.cbor.CborSerializationUtil
import com.bloxbean.cardano.client.spec.Era
import com.bloxbean.cardano.client.transaction.spec.Asset
import com.bloxbean.cardano.client.transaction.spec.MultiAsset
import com.bloxbean.cardano.client.transaction.spec.Transaction
import com.bloxbean.cardano.client.transaction.spec.TransactionBody
import com.bloxbean.cardano.client.transaction.spec.TransactionInput
import com.bloxbean.cardano.client.transaction.spec.TransactionOutput
import com.bloxbean.cardano.client.transaction.spec.TransactionWitnessSet
import com.bloxbean.cardano.client.transaction.spec.Value
import com.bloxbean.cardano.client.transaction.spec.VkeyWitness
import java.math.BigInteger

object CardanoPreprodAda {
	fun prepare(
		account: String,
		recipient: String,
		amount: BigInteger,
		inputs: List<CardanoInput>,
		parameters: CardanoParameters,
		now: Long
	): CardanoPreprodPlan {
		parameters.validate(now)
		require(CardanoPreprod.keyAddress(account) && CardanoPreprod.keyAddress(recipient)) { "Test-network key addresses required" }
		val senderCredential = CardanoTransactions.credential(account)
		require(CardanoTransactions.credential(recipient) != senderCredential)
		require(amount > BigInteger.ZERO && amount <= CardanoAmounts.MAX)
		// There must be 1 to 100 inputs, and no (txHash, index) pair may appear twice.
		require(inputs.size in 1..100 && inputs.map { it.txHash to it.index }.distinct().size == inputs.size)
		var total = BigInteger.ZERO
		val assetBalances = sortedMapOf<String, BigInteger>()
		inputs.forEach { input ->
			require(CardanoPreprod.keyAddress(input.address) && CardanoTransactions.credential(input.address) == senderCredential)
			require(input.txHash.matches(Regex("[a-f0-9]{64}")) && input.index in 0..65_535)
			require(input.lovelace > BigInteger.ZERO && input.lovelace <= CardanoAmounts.MAX)
			require(input.assets.size <= 100)
			total = total.add(input.lovelace)
			// The running total is checked after each addition, so the sum never exceeds MAX.
			require(total <= CardanoAmounts.MAX)
			input.assets.forEach { (asset, amount) ->
				require(asset.matches(Regex("[a-f0-9]{56}([a-f0-9]{2}){0,32}")))
				require(amount > BigInteger.ZERO && amount <= CardanoAmounts.MAX)
				assetBalances[asset] = (assetBalances[asset] ?: BigInteger.ZERO).add(amount)
				// The limit of 100 counts distinct assets across all inputs, not per input.
				require(assetBalances.size <= 100 && assetBalances.getValue(asset) <= CardanoAmounts.MAX)
			}
		}
		val recipientOutput = buildOutput(recipient, amount, emptyMap())
		// The recipient output carries lovelace only, so its minimum is computed once, outside the
		// fee loop.
		require(amount >= CardanoTransactions.minimum(recipientOutput, parameters.coinsPerByte)) { "Test amount below minimum output" }

		var fee = BigInteger.valueOf(parameters.feeFixed)
		// Change is recomputed on each pass. Example: feeFixed 155381, feePerByte 44 and 300 bytes
		// give 168581; the first pass at 155381 falls short, so the second pass builds with 168581
		// and returns if the size holds.
		repeat(12) {
			val change = total.subtract(amount).subtract(fee)
			if (change <= BigInteger.ZERO) throw IllegalArgumentException("Not enough test ADA")
			// The change output holds every asset from the inputs, so it can need more lovelace
			// than a plain output.
			val changeOutput = buildOutput(account, change, assetBalances)
			require(change >= CardanoTransactions.minimum(changeOutput, parameters.coinsPerByte)) { "Not enough test ADA for change" }
			require(listOf(recipientOutput, changeOutput).all {
				CborSerializationUtil.serialize(it.value.serialize()).size <= parameters.maxValueSize
			})
			val txBuilder = Transaction.builder().era(Era.Conway)
			val bodyBuilder = TransactionBody.builder()
			// Sorting by hash and then index keeps the body bytes the same for the same inputs.
			val transactionInputs = inputs.sortedWith(compareBy<CardanoInput>({ it.txHash }, { it.index }))
				.map { TransactionInput(it.txHash, it.index) }
			val transaction = txBuilder
				.body(
					bodyBuilder
						.inputs(transactionInputs)
						.outputs(listOf(recipientOutput, changeOutput))
						.fee(fee)
						.ttl(parameters.slot + 900)
						.build()
				)
				.build()
			// Measure the size with a placeholder signature so the fee covers the real witness.
			val witnessSet = transaction.witnessSet
			transaction.witnessSet = TransactionWitnessSet.builder()
				.vkeyWitnesses(listOf(VkeyWitness(ByteArray(32), ByteArray(64))))
				.build()
			val transactionSize = transaction.serialize().size
			require(transactionSize <= parameters.maxTxSize)
			val requiredFee = BigInteger.valueOf(parameters.feeFixed)
				.add(BigInteger.valueOf(parameters.feePerByte).multiply(BigInteger.valueOf(transactionSize.toLong())))
			// The witness set is put back, so the returned bytes do not carry the zero-filled
			// placeholder witness.
			transaction.witnessSet = witnessSet
			if (fee >= requiredFee) {
				return CardanoPreprodPlan(
					CardanoTransferPlan(
						transaction.serialize(),
						account,
						recipient,
						amount,
						fee,
						amount,
						change,
						parameters.observedAt + 120_000,
						transactionSize
					)
				)
			}
			fee = requiredFee
		}

		// Reached only if twelve passes never produce a fee that covers its own size.
		error("Test fee calculation did not converge")
	}

	/**
	 * Asset ids are sorted and grouped by their 56-character policy prefix. The rest of each id
	 * becomes a 0x-prefixed asset name.
	 */
	private fun buildOutput(address: String, coin: BigInteger, assets: Map<String, BigInteger>): TransactionOutput {
		val value = Value.builder()
			.coin(coin)
			.multiAssets(
				assets.toSortedMap()
					.entries
					.groupBy { it.key.take(56) }
					.map { (policy, entries) ->
						MultiAsset(policy, entries.map { entry -> Asset("0x" + entry.key.drop(56), entry.value) })
					}
			)
			.build()
		return TransactionOutput(address, value)
	}
}
