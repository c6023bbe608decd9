/*
 * Reasons a quote could not be built, carried by the unavailable exception.
 */
package com.renvotro.midnightmessenger.wallet

internal enum class CardanoPreprodQuoteFailure {
    UNINDEXED,
    INSUFFICIENT_ADA,
    UNSUPPORTED_OUTPUT,
    UNSUPPORTED_PROTOCOL
}
