/*
 * Exception carrying the failure reason that stopped a quote.
 */
package com.renvotro.midnightmessenger.wallet

internal class CardanoPreprodQuoteUnavailable(
    val reason: CardanoPreprodQuoteFailure,
) : IllegalStateException("Test fee unavailable")
