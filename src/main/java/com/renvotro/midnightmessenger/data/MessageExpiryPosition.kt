/*
 * Progress of one expiry pass: the timer it began under, its since..through window, and the cursor
 * to resume before.
 */
package com.renvotro.midnightmessenger.data

import com.renvotro.midnightmessenger.carrier.SmsHistoryCursor

data class MessageExpiryPosition(
    val duration: Long,
    val since: Long,
    val through: Long,
    val before: SmsHistoryCursor,
) {
    init {
        require(duration > 0 && LocalMessageTimer.entries.any { it.millis == duration })
        require(since > 0 && through >= since && before.date in since..through)
    }

    override fun toString(): String = "MessageExpiryPosition(redacted)"
}
