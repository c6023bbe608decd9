package com.renvotro.midnightmessenger.carrier

/**
 * Pages one carrier thread's SMS and MMS together, newest first. At one instant SMS rows come
 * before MMS rows, and within a transport the higher provider id comes first, so a cursor from
 * either transport says exactly which rows of the other are still to come.
 */
object CarrierHistoryPaging {
    class Selection<T>(val rows: List<Pair<SmsHistoryCursor, T>>, val next: SmsHistoryCursor?)

    fun mmsQuery(threadId: Long, before: SmsHistoryCursor?): SmsHistoryQuery {
        require(threadId > 0)
        // Inbox, sent, outbox and failed boxes; only sent requests and retrieved messages, not
        // download notices.
        val base = "thread_id = ? AND msg_box IN (1, 2, 4, 5) AND m_type IN (128, 132)"
        val order = "date DESC, _id DESC"
        val seconds = before?.date?.div(1000)?.toString()
        return when {
            before == null -> SmsHistoryQuery(base, arrayOf(threadId.toString()), order)
            // MMS at the SMS cursor's second sort after it, so they are still to come.
            before.transport == HistoryTransport.SMS -> SmsHistoryQuery("$base AND date <= ?", arrayOf(threadId.toString(), seconds!!), order)
            else -> SmsHistoryQuery(
                "$base AND (date < ? OR (date = ? AND _id < ?))",
                arrayOf(threadId.toString(), seconds!!, seconds, before.providerId.toString()),
                order,
            )
        }
    }

    /** MMS dates are seconds; a value already in milliseconds is kept. */
    fun mmsMillis(date: Long): Long = if (date < 10_000_000_000L) date * 1000 else date

    /**
     * Merges the two transports' rows (each read one past a page) and keeps one page; the next
     * cursor is the last kept row when more rows remain.
     */
    fun <T> select(sms: List<Pair<SmsHistoryCursor, T>>, mms: List<Pair<SmsHistoryCursor, T>>): Selection<T> {
        val merged = (sms + mms).sortedWith(
            compareByDescending<Pair<SmsHistoryCursor, T>> { it.first.date }
                .thenByDescending { it.first.transport.order }
                .thenByDescending { it.first.providerId },
        )
        val rows = merged.take(SmsHistoryPaging.PAGE_SIZE)
        return Selection(rows, rows.lastOrNull()?.first?.takeIf { merged.size > rows.size })
    }
}
