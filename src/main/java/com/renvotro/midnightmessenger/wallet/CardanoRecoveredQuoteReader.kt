package com.renvotro.midnightmessenger.wallet

import java.math.BigInteger
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Quotes a USDCx payment from a recovered account: first finds how far the account's receiving
 * and change keys are used, then quotes over that whole payment window. Single-use; closing it
 * stops both reads.
 */
internal class CardanoRecoveredQuoteReader(
    private val discovery: CardanoRecoveryDiscovery = CardanoRecoveryDiscovery(),
    private val quotes: CardanoPaymentQuoteReader = CardanoPaymentQuoteReader(),
) : AutoCloseable {
    private val closed = AtomicBoolean(false)

    fun check(
        identity: CardanoLocalIdentity,
        request: CardanoQuoteRequest,
        progress: (String) -> Unit,
    ): CardanoPaymentQuote = quote(
        addressesFor = identity::discoveryAddresses,
        recipientAddress = request.recipient,
        lovelace = request.amount,
        onProgress = progress,
        isCurrent = { true },
    )

    fun quote(
        addressesFor: (Int, Int, Int) -> List<String>,
        recipientAddress: String,
        lovelace: BigInteger,
        onProgress: (String) -> Unit,
        isCurrent: () -> Boolean,
    ): CardanoPaymentQuote {
        fun current() = !closed.get() && isCurrent()
        check(current())
        val window = window(addressesFor, ::current, onProgress)
        onProgress("Checking Cardano fee…")
        return quotes.quote(window, recipientAddress, lovelace, allowed = ::current).also { check(current()) }
    }

    /** Re-reads the account over a freshly found payment window and checks [reviewed] still holds there. */
    fun revalidate(identity: CardanoLocalIdentity, reviewed: CardanoTransferPlan) {
        fun current() = !closed.get()
        quotes.revalidate(window(identity::discoveryAddresses, ::current) {}, reviewed, ::current)
    }

    private fun window(
        addressesFor: (Int, Int, Int) -> List<String>,
        current: () -> Boolean,
        onProgress: (String) -> Unit,
    ): List<String> {
        onProgress("Finding used addresses…")
        val found = discovery.discover(addressesFor, current) { checked ->
            onProgress("Checking addresses · $checked checked")
        }
        check(current())
        // Both branches are quoted over the same number of keys, as the payment window requires.
        val keys = CardanoAccountPolicy.paymentWindow(found.receivingKeys, found.changeKeys)
        return (0..1).flatMap { role ->
            (0 until keys step CardanoAccountPolicy.BATCH_KEYS).flatMap { start ->
                addressesFor(role, start, minOf(CardanoAccountPolicy.BATCH_KEYS, keys - start))
            }
        }
    }

    override fun close() {
        closed.set(true)
        try {
            discovery.close()
        } finally {
            quotes.close()
        }
    }

    override fun toString(): String = "CardanoRecoveredQuoteReader(redacted)"
}
