/*
 * Prepares a quote payment for a selected vault index by gathering discovery addresses and passing
 * them, with recipient and amount, to the quote reader along with a guard it can call to stop. If
 * the identity does not belong to the index or the index is not selected, it throws.
 */
package com.renvotro.midnightmessenger.wallet

import kotlinx.coroutines.CoroutineScope

internal suspend inline fun CoroutineScope.readQuoteValue(
    identity: CardanoPreprodIdentity,
    index: CardanoVaultIndex,
    activity: CardanoPreprodWalletActivity,
    quotes: CardanoPreprodAccountQuoteReader,
    request: CardanoQuoteRequest,
    attempt: Int,
    started: Long
) = identity.takeIf { it.belongsTo(index) && activity.store.isSelected(index) }?.let { checked ->
    quotes.preparePayment(
        (
            (0..1).flatMap { chain ->
                (0 until 100 step 20).flatMap { start ->
                    check(allowedForQuote(attempt, activity, started, index))
                    // Two chains, each with five batches of 20 starting at 0, 20, 40, 60 and 80,
                    // give ten calls and up to 200 addresses, with the guard checked before and
                    // after each call.
                    checked.discoveryAddresses(
                        chain,
                        start,
                        20
                    ).also { check(allowedForQuote(attempt, activity, started, index)) }
                }
            }
            ).also { check(allowedForQuote(attempt, activity, started, index)) },
        request.recipient,
        request.amount,
        checked
    ) { allowedForQuote(attempt, activity, started, index) }
} ?: error("Check failed.")
