package com.renvotro.midnightmessenger.wallet

import java.math.BigDecimal

/** Battery view of the DUST balance; amount, capacity and rate stay null while unknown. */
data class DustBatteryReading(
    val amount: BigDecimal?,
    val capacity: BigDecimal?,
    val rate: DustRate?,
    val unavailableText: String = DEFAULT_UNAVAILABLE_TEXT,
) {
    companion object {
        /**
         * Used as unavailableText whenever the caller supplies no other text.
         */
        const val DEFAULT_UNAVAILABLE_TEXT = "Waiting for the wallet to sync"
    }
}
