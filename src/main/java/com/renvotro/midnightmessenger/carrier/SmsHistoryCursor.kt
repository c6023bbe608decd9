package com.renvotro.midnightmessenger.carrier

/** Provider-anchored newest-first cursor. Date-only continuation would drop SMS sharing a date. */
data class SmsHistoryCursor(
    val date: Long,
    val providerId: Long,
    val transport: HistoryTransport = HistoryTransport.SMS,
) {
    init {
        require(date >= 0 && providerId > 0)
    }

    /**
     * Keeps the date and provider id out of logs and string interpolation.
     */
    override fun toString(): String = "SmsHistoryCursor(redacted)"
}
