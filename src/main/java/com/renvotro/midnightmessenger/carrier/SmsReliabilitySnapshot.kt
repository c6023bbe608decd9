/*
 * Immutable tally of SMS reliability events counted from sinceMillis. record never changes this
 * object: it returns a copy with that event's count raised by one, the update time set, and the
 * last known role-ready state carried forward.
 */
package com.renvotro.midnightmessenger.carrier

data class SmsReliabilitySnapshot(
    val sinceMillis: Long,
    val updatedAtMillis: Long? = null,
    val lastRoleReady: Boolean? = null,
    val counts: Map<SmsReliabilityEvent, Long> = emptyMap(),
) {
    init {
        require(sinceMillis >= 0L && (updatedAtMillis == null || updatedAtMillis >= 0L))
        counts.keys.forEach { event -> require(event in SmsReliabilityEvent.entries) }
        counts.values.forEach { count -> require(count in 0L..MAX_EVENTS) }
    }

    fun count(event: SmsReliabilityEvent): Long = counts[event] ?: 0L

    fun record(
        event: SmsReliabilityEvent,
        nowMillis: Long,
    ): SmsReliabilitySnapshot {
        require(nowMillis >= 0L)
        val updatedCounts = counts.toMutableMap()
        // Counts are capped at one billion, so at the cap further records leave the count
        // unchanged instead of overflowing.
        updatedCounts[event] = (count(event) + 1L).coerceAtMost(MAX_EVENTS)
        // Only ROLE_READY and ROLE_MISSING set lastRoleReady; other events keep the prior value,
        // which stays null until either is recorded.
        val roleReady = when (event) {
            SmsReliabilityEvent.ROLE_READY -> true
            SmsReliabilityEvent.ROLE_MISSING -> false
            else -> lastRoleReady
        }
        return copy(
            updatedAtMillis = nowMillis,
            lastRoleReady = roleReady,
            counts = updatedCounts,
        )
    }

    private companion object {
        const val MAX_EVENTS = 1_000_000_000L
    }
}
