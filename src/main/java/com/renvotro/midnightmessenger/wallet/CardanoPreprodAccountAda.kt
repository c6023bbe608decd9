/*
 * Builds an unsigned Conway-era transaction that pays lovelace from a window of owned key
 * addresses to one recipient. It returns the serialized draft with its figures in a
 * CardanoPreprodAccountReview. prepare first checks the addresses, inputs and amounts, and totals
 * the lovelace and native assets across the inputs. It then repeats fee estimation: it builds the
 * payment and change outputs through prepareOutput and measures a draft that carries placeholder
 * witnesses. It stops once the current fee covers the size-based fee. All input assets return to
 * account in the change output.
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

object CardanoPreprodAccountAda {
    fun prepare(account: String, recipient: String, amount: BigInteger, inputs: List<CardanoInput>, parameters: CardanoParameters, now: Long, ownerWindow: List<String>): CardanoPreprodAccountReview {
        require(ownerWindow.size in 80..400 && ownerWindow.size % 4 == 0)
        require(inputs.size in 1..100)
        val ownerWindow = ownerWindow.toList()
        parameters.validate(now)
        require(CardanoPreprod.keyAddress(account) && CardanoPreprod.keyAddress(recipient)) { "Test-network key addresses required" }
        require(ownerWindow.size in 80..400 && ownerWindow.size % 4 == 0)
        // The window must start with the sending account and hold no repeated address.
        require(ownerWindow.first() == account && ownerWindow.distinct().size == ownerWindow.size)
        require(ownerWindow.all(CardanoPreprod::keyAddress))
        // Addresses are paired as 0–1, 2–3 and so on, and both addresses in a pair must share a
        // credential. A size that is a multiple of 4 keeps every chunk a full pair.
        require(ownerWindow.chunked(2).all { CardanoTransactions.credential(it[0]) == CardanoTransactions.credential(it[1]) })
        val credentials = ownerWindow.chunked(2).map { CardanoTransactions.credential(it[0]) }
        // Each pair's credential must be distinct, and the recipient's credential may not be one
        // of them.
        require(credentials.distinct().size == credentials.size &&
            CardanoTransactions.credential(recipient) !in credentials)
        require(amount > BigInteger.ZERO && amount <= CardanoAmounts.MAX)
        val ownedCredentials = inputs.map { CardanoTransactions.credential(it.address) }
        // The distinct input credentials become the number of placeholder witnesses counted in the
        // size estimate.
        require(ownedCredentials.distinct().size in 1..40)
        require(inputs.size in 1..100)
        require(inputs.map { it.txHash to it.index }.distinct().size == inputs.size)
        var total = BigInteger.ZERO
        val assets = sortedMapOf<String, BigInteger>()
        inputs.forEach { input ->
            require(CardanoPreprod.keyAddress(input.address) && input.address in ownerWindow)
            require(input.txHash.matches(Regex("[a-f0-9]{64}")) && input.index in 0..65_535)
            require(input.lovelace > BigInteger.ZERO && input.lovelace <= CardanoAmounts.MAX &&
                input.assets.size <= 100)
            total += input.lovelace
            // The total is checked after each addition, so the running sum never exceeds
            // CardanoAmounts.MAX.
            require(total <= CardanoAmounts.MAX)
            input.assets.forEach { (asset, quantity) ->
                require(asset.matches(Regex("[a-f0-9]{56}([a-f0-9]{2}){0,32}")) &&
                    quantity > BigInteger.ZERO && quantity <= CardanoAmounts.MAX)
                // Equal asset ids from different inputs are merged. The sorted map keeps the ids
                // ordered.
                assets[asset] = (assets[asset] ?: BigInteger.ZERO) + quantity
                require(assets.size <= 100 && assets.getValue(asset) <= CardanoAmounts.MAX)
            }
        }
        val payment = prepareOutput(recipient, amount, emptyMap())
        // The payment carries only lovelace, and it must still meet the per-byte minimum output.
        require(amount >= CardanoTransactions.minimum(payment, parameters.coinsPerByte)) {
            "Test amount below minimum output"
        }
        var fee = BigInteger.valueOf(parameters.feeFixed)
        repeat(12) {
            // For example, a total of 10,000,000, an amount of 2,000,000 and a fee of 170,000
            // leave 7,830,000 of change.
            val leftover = total - amount - fee
            require(leftover > BigInteger.ZERO) { "Not enough test ADA" }
            val change = prepareOutput(account, leftover, assets)
            require(leftover >= CardanoTransactions.minimum(change, parameters.coinsPerByte)) {
                "Not enough test ADA for change"
            }
            listOf(payment, change).forEach {
                require(CborSerializationUtil.serialize(it.value.serialize()).size <=
                    parameters.maxValueSize)
            }
            val draft = Transaction.builder().era(Era.Conway).body(TransactionBody.builder()
                .inputs(inputs.sortedWith(compareBy<CardanoInput>{it.txHash}.thenBy{it.index}).map {
                    TransactionInput(it.txHash, it.index)
                }).outputs(listOf(payment, change)).fee(fee)
                .ttl(parameters.slot + 900).build()).build()
            val unsigned = draft.witnessSet
            // Placeholder witnesses, one per signing credential, so the size covers the signatures.
            draft.witnessSet = TransactionWitnessSet.builder()
                .vkeyWitnesses((0 until ownedCredentials.distinct().size).map {
                    // Each placeholder key is filled with its own index byte, so the keys differ.
                    // The 64-byte signature has the size of a real one.
                    VkeyWitness(ByteArray(32) { _ -> it.toByte() }, ByteArray(64))
                }).build()
            val size = draft.serialize().size
            require(size <= parameters.maxTxSize)
            // For example, a feeFixed of 155,381, a feePerByte of 44 and a size of 300 give
            // 155,381 + 13,200 = 168,581.
            val calculated = BigInteger.valueOf(parameters.feeFixed) +
                BigInteger.valueOf(parameters.feePerByte) * BigInteger.valueOf(size.toLong())
            // The real witness set is put back, so the returned bytes carry no placeholder
            // signatures.
            draft.witnessSet = unsigned
            // A fee that already covers the calculated fee is kept. Otherwise the next round uses
            // the calculated fee, because a new fee changes the change amount and can change the
            // size.
            if (fee >= calculated) {
                return CardanoPreprodAccountReview(draft.serialize(), amount, fee,
                    leftover, ownedCredentials.distinct().size, size, parameters.observedAt)
            }
            fee = calculated
        }
        error("Test fee calculation did not converge")
    }

    private fun prepareOutput(address: String, lovelace: BigInteger, assets: Map<String, BigInteger>): TransactionOutput {
        // Sorted ids are grouped by their 56-character policy. The rest of each id, prefixed with
        // "0x", becomes the asset name.
        val multi = assets.toSortedMap().entries.groupBy { it.key.take(56) }.map { (policy, items) ->
            MultiAsset(policy, items.map { Asset("0x" + it.key.drop(56), it.value) })
        }
        val value = Value.builder().coin(lovelace).multiAssets(multi).build()
        return TransactionOutput(address, value)
    }

}
