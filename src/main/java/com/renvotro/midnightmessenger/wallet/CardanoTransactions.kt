/*
 * Builds unsigned Cardano Conway payment transactions that move one fixed asset unit from
 * wallet-owned UTXOs to a single key-controlled recipient. selectAndPrepare picks inputs and calls
 * prepare, which checks the inputs through validateInputs and signingPaths. prepare then repeats
 * body construction until the fee covers the size of the signed transaction. Sizes come from CBOR
 * serialization with placeholder witnesses, so each signer reported in the plan adds bytes to the
 * fee. Inputs, assets and signers are sorted, so the same inputs always give the same bytes.
 */
package com.renvotro.midnightmessenger.wallet

import com.bloxbean.cardano.client.address.Address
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
import java.security.MessageDigest
import java.util.SortedMap

/**
 * Builds deterministic Cardano Conway transactions for the one supported asset
 * in this app. All methods accept only explicitly owned UTXOs and have no
 * implicit balance source.
 */
object CardanoTransactions {
    /**
     * Asset unit key as it appears in input asset maps; every lookup, subtraction and recipient
     * output uses it.
     */
    private const val token = "1f3aec8bfe7ea4fe14c5f121e2a92e301afe414147860d557cac7e345553444378"

    /** Thrown when the inputs hold less USDCx than requested. */
    class InsufficientTokens : IllegalArgumentException("Not enough USDCx")

    /** Thrown when the inputs cannot cover the fee and a valid change output. */
    class InsufficientAda : IllegalArgumentException("More ADA needed for fees and change")

    private fun value(ada: BigInteger, assets: Map<String, BigInteger>): Value {
        /**
         * Keys are sorted, then split at 56 hex characters into policy and name; a key of 56
         * policy characters plus "aa" becomes policy plus asset "0xaa", and a bare policy key
         * gives "0x".
         */
        val multi = assets.toSortedMap().entries.groupBy { it.key.take(56) }
            .map { (policy, entries) ->
                MultiAsset(policy, entries.map { Asset("0x" + it.key.drop(56), it.value) })
            }
        return Value.builder().coin(ada).multiAssets(multi).build()
    }

    private fun output(address: String, ada: BigInteger, assets: Map<String, BigInteger>) =
        TransactionOutput(address, value(ada, assets))

    /**
     * Minimum lovelace is perByte times the serialized output length plus 160; a 70-byte output at
     * 4310 per byte needs 4310 × 230 = 991300.
     */
    internal fun minimum(output: TransactionOutput, perByte: Long) =
        perByte.toBigInteger() *
            (CborSerializationUtil.serialize(output.serialize()).size.toLong() + 160).toBigInteger()

    internal fun bodyBytes(tx: Transaction) =
        CborSerializationUtil.serialize(tx.body.serialize(Era.Conway))

    /**
     * Measures the signed size by installing one placeholder witness per signer, with a 32-byte
     * key and a 64-byte signature, so the measured size matches a real signed transaction. The
     * finally block puts the original witness set back.
     */
    private fun signedSize(tx: Transaction, witnesses: Int): Int {
        val old = tx.witnessSet
        tx.witnessSet = TransactionWitnessSet.builder().vkeyWitnesses((0 until witnesses).map { index ->
            VkeyWitness(ByteArray(32) { index.toByte() }, ByteArray(64))
        }).build()
        return try { tx.serialize().size } finally { tx.witnessSet = old }
    }

    /**
     * Prepares a one-recipient USDCx payment from explicitly selected, owned
     * inputs. Passing an owner window allows inputs from any address in it.
     */
    fun prepare(
        account: String,
        recipient: String,
        amount: BigInteger,
        inputs: List<CardanoInput>,
        parameters: CardanoParameters,
        now: Long,
        ownerWindow: List<String>? = null
    ): CardanoTransferPlan {
        // Copies the window so later changes to the caller's list cannot alter the checks below.
        val window = ownerWindow?.toList()
        parameters.validate(now)
        require(
            WalletAddresses.valid("USDCx", account) &&
            WalletAddresses.valid("USDCx", recipient)
        ) { "Cardano mainnet addresses required" }
        require(Address(account).isPubKeyHashInPaymentPart && Address(recipient).isPubKeyHashInPaymentPart) {
            "Only key-controlled recipients are supported"
        }
        require(
            account != recipient &&
            amount > BigInteger.ZERO &&
            amount <= CardanoAmounts.MAX
        )
        val (totalLovelace, availableAssets) = validateInputs(account, inputs, window)
        val paymentSigners = signingPaths(account, inputs, window)
        // The recipient's payment credential must differ from that of every address in the window,
        // not only from the account's.
        window?.forEach { require(credential(it) != credential(recipient)) { "Choose a different recipient" } }
        val available = availableAssets[token] ?: BigInteger.ZERO
        if (available < amount) throw InsufficientTokens()
        // Zero entries are removed, so a fully spent token does not appear in the change output.
        availableAssets[token] = availableAssets.getValue(token) - amount
        availableAssets.entries.removeAll { it.value == BigInteger.ZERO }
        val recipientOutput = output(recipient, BigInteger.valueOf(1_000_000), mapOf(token to amount))
        // The coin field's own encoded width changes the output size, so the minimum is recomputed
        // a few times to settle. The check then confirms the final coin still meets its own
        // minimum.
        repeat(8) { recipientOutput.value.coin = minimum(recipientOutput, parameters.coinsPerByte) }
        check(recipientOutput.value.coin >= minimum(recipientOutput, parameters.coinsPerByte))
        var fee = BigInteger.valueOf(parameters.feeFixed)
        repeat(12) {
            // Change takes all leftover lovelace after the recipient coin and the current fee. A
            // zero or sub-minimum result ends this attempt with InsufficientAda, which
            // selectAndPrepare catches to add inputs.
            val lovelaceChange = totalLovelace - recipientOutput.value.coin - fee
            val change = output(account, lovelaceChange, availableAssets)
            if (change.value.coin <= BigInteger.ZERO || change.value.coin < minimum(change, parameters.coinsPerByte)) {
                throw InsufficientAda()
            }
            listOf(recipientOutput, change).forEach {
                require(CborSerializationUtil.serialize(it.value.serialize()).size <= parameters.maxValueSize) {
                    "Token bundle too large"
                }
            }
            val body = TransactionBody.builder().inputs(
                inputs.sortedWith(compareBy({ it.txHash }, { it.index })).map {
                    TransactionInput(it.txHash, it.index)
                }
            ).outputs(listOf(recipientOutput, change))
                .fee(fee).ttl(parameters.slot + 15 * 60).build()
            val tx = Transaction.builder().era(Era.Conway).body(body).build()
            val size = signedSize(tx, paymentSigners.size)
            require(size <= parameters.maxTxSize) { "Transaction too large" }
            // For example, feeFixed 155381, feePerByte 44 and size 400 give 155381 + 17600 =
            // 172981. If the current fee is lower, the loop raises it and rebuilds, because a
            // larger fee can enlarge the encoding.
            val minimumFee = BigInteger.valueOf(parameters.feeFixed) +
                BigInteger.valueOf(parameters.feePerByte) * BigInteger.valueOf(size.toLong())
            if (fee >= minimumFee) {
                return CardanoTransferPlan(
                    tx.serialize(), account, recipient, amount, fee,
                    recipientOutput.value.coin, change.value.coin,
                    parameters.observedAt + 120_000, size, paymentSigners
                )
            }
            fee = minimumFee
        }
        error("Fee calculation did not converge")
    }

    /**
     * Selects owned UTXOs holding the token, largest token amount first, until
     * the requested amount is covered. Only when the fee and change output
     * cannot be paid are further UTXOs added one at a time, token-free and
     * largest ADA amount first.
     */
    fun selectAndPrepare(
        account: String,
        recipient: String,
        amount: BigInteger,
        inputs: List<CardanoInput>,
        parameters: CardanoParameters,
        now: Long,
        ownerWindow: List<String>? = null
    ): CardanoTransferPlan {
        parameters.validate(now)
        require(
            amount > BigInteger.ZERO && amount <= CardanoAmounts.MAX
        )
        // Works on copies with copied asset maps, and validates everything before selection so
        // invalid inputs fail before any prepare attempt.
        val owned = inputs.map { it.copy(assets = it.assets.toMap()) }
        val window = ownerWindow?.toList()
        validateInputs(account, owned, window)

        val selected = mutableListOf<CardanoInput>()
        var selectedTokens = BigInteger.ZERO
        // Greedy selection takes token-holding inputs by token amount, descending. Ties break on
        // lovelace, then hash and index, so the choice is repeatable.
        for (input in owned.filter { (it.assets[token] ?: BigInteger.ZERO) > BigInteger.ZERO }
            .sortedWith(compareByDescending<CardanoInput> { it.assets[token] }
                .thenByDescending { it.lovelace }
                .thenBy { it.txHash }
                .thenBy { it.index })) {
            if (selectedTokens >= amount) break
            selected += input
            selectedTokens += input.assets.getValue(token)
        }
        if (selectedTokens < amount) throw InsufficientTokens()

        // Only InsufficientAda triggers the fallback; size, ownership and other failures from
        // prepare propagate.
        try {
            return prepare(account, recipient, amount, selected.toList(), parameters, now, window)
        } catch (_: InsufficientAda) {
            // Fall through and add fee/change inputs one at a time.
        }
        // Sorting on isNotEmpty puts token-free inputs (false) before token-bearing ones, then
        // largest lovelace first. Each addition is followed by a complete prepare attempt.
        val feeAndChangeCandidates = owned.filterNot { it in selected }
            .sortedWith(compareBy<CardanoInput> { it.assets.isNotEmpty() }
                .thenByDescending { it.lovelace }
                .thenBy { it.txHash }
                .thenBy { it.index })
        for (input in feeAndChangeCandidates) {
            selected += input
            try {
                return prepare(account, recipient, amount, selected.toList(), parameters, now, window)
            } catch (_: InsufficientAda) { }
        }
        throw InsufficientAda()
    }

    /**
     * Returns the payment credential hash as lowercase hex. checkNotNull throws
     * IllegalStateException when the address has no payment credential.
     */
    internal fun credential(address: String): String {
        val bytes = checkNotNull(Address(address).paymentCredentialHash.orElse(null))
        return bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    private fun signingPaths(
        account: String,
        inputs: List<CardanoInput>,
        ownerWindow: List<String>?
    ): List<CardanoPaymentSigner> {
        // Without a window, exactly one signer is reported: zeros for both indices and the
        // account's credential.
        if (ownerWindow == null) {
            return listOf(CardanoPaymentSigner(0, 0, credential(account)))
        }
        return inputs.map { input ->
            val position = ownerWindow.indexOf(input.address)
            require(position >= 0)
            // The window size is a multiple of 4, so children is even and both addresses of a pair
            // give the same indices. In an 80-entry window, children is 40, and positions 44 and
            // 45 both give 1 and 2.
            val children = ownerWindow.size / 2
            CardanoPaymentSigner(
                position / children,
                (position % children) / 2,
                credential(input.address)
            )
        }.distinctBy { it.credential }.sortedBy { it.credential }
    }

    private fun validateInputs(
        account: String,
        inputs: List<CardanoInput>,
        ownerWindow: List<String>? = null
    ): Pair<BigInteger, SortedMap<String, BigInteger>> {
        if (ownerWindow != null) {
            // The window must hold 80 to 400 distinct addresses, in a multiple of 4, starting with
            // the account.
            require(
                ownerWindow.size in 80..400 &&
                    ownerWindow.size % 4 == 0 &&
                    ownerWindow.distinct().size == ownerWindow.size &&
                    ownerWindow.first() == account
            )
            ownerWindow.forEach {
                require(WalletAddresses.valid("USDCx", it) && Address(it).isPubKeyHashInPaymentPart)
            }
            // Both addresses of a pair share one payment credential, and each pair has its own.
            require(ownerWindow.chunked(2).all { credential(it[0]) == credential(it[1]) })
            require(ownerWindow.chunked(2).map { credential(it[0]) }.distinct().size == ownerWindow.size / 2)
        }
        // Between 1 and 100 inputs are accepted, and no outpoint may repeat.
        require(
            inputs.size in 1..100 &&
            inputs.map { it.txHash to it.index }.distinct().size == inputs.size
        )
        var lovelace = BigInteger.ZERO
        val assets = sortedMapOf<String, BigInteger>()
        val accountKey = checkNotNull(Address(account).paymentCredentialHash.orElse(null))
        inputs.forEach { input ->
            require(WalletAddresses.valid("USDCx", input.address) && Address(input.address).isPubKeyHashInPaymentPart &&
                (if (ownerWindow == null) {
                    // Without a window, ownership means the input's payment credential bytes equal
                    // the account's. With a window, the input address must be one of its entries.
                    MessageDigest.isEqual(accountKey, Address(input.address).paymentCredentialHash.orElse(null))
                } else {
                    input.address in ownerWindow
                }) &&
                input.txHash.matches(Regex("[0-9a-f]{64}")) &&
                input.index in 0..65_535 &&
                input.lovelace > BigInteger.ZERO &&
                input.lovelace <= CardanoAmounts.MAX &&
                input.assets.size <= 100)
            lovelace += input.lovelace
            // The running total is checked after each addition, so the sum never exceeds
            // CardanoAmounts.MAX.
            require(lovelace <= CardanoAmounts.MAX)
            input.assets.forEach { (asset, quantity) ->
                require(asset.matches(Regex("[0-9a-f]{56}([0-9a-f]{2}){0,32}")) &&
                    quantity > BigInteger.ZERO && quantity <= CardanoAmounts.MAX)
                assets[asset] = (assets[asset] ?: BigInteger.ZERO) + quantity
                // At most 100 distinct units are allowed across all inputs, and each summed
                // quantity must stay within CardanoAmounts.MAX.
                require(assets.size <= 100 && assets.getValue(asset) <= CardanoAmounts.MAX)
            }
        }
        // A new map is built on each call, so prepare may change the returned assets without
        // affecting the inputs.
        return lovelace to assets
    }
}
