/*
 * Ranks sent-message events into at most six numbers: events in the 90 days ending at now are
 * grouped by normalized number and ordered by count, then latest time, then number.
 */
package com.renvotro.midnightmessenger.contacts

import com.renvotro.midnightmessenger.carrier.SmsRecipient

internal object FrequentContactRanking {
    const val WINDOW = 90L * 24 * 60 * 60 * 1000

    fun rank(
        events: List<SentContactEvent>,
        now: Long,
    ): List<FrequentNumber> {
        return events
            .asSequence()
            .take(2000)
            .filter { event -> now - WINDOW <= event.at && event.at <= now }
            .mapNotNull { event -> SmsRecipient.normalize(event.number)?.let { it to event.at } }
            .groupBy({ it.first }, { it.second })
            .map { (number, times) -> FrequentNumber(number, times.size, times.max()) }
            .sortedWith(
                compareByDescending<FrequentNumber> { it.count }
                    .thenByDescending { it.lastAt }
                    .thenBy { it.number },
            )
            .take(6)
    }
}
