/*
 * Builds the content-provider query for one newest-first page of a thread's SMS history,
 * continuing below a cursor when one is given.
 */
package com.renvotro.midnightmessenger.carrier

object SmsHistoryPaging {
    const val PAGE_SIZE: Int = 100
    const val MAX_VISIBLE: Int = 5_000

    /**
     * Example: an SMS cursor with date 1000 and id 7 selects rows dated before 1000, or dated 1000
     * with _id below 7, which matches the date-then-_id sort.
     */
    fun query(threadId: Long, before: SmsHistoryCursor?): SmsHistoryQuery {
        require(threadId > 0)
        return when {
            before == null -> SmsHistoryQuery(
                "thread_id = ? AND type IN (1, 2, 4, 5, 6)",
                arrayOf(threadId.toString()),
                "date DESC, _id DESC",
            )
            // For an MMS cursor only the date bound applies, so SMS rows sharing that date are not
            // returned.
            before.transport == HistoryTransport.MMS -> SmsHistoryQuery(
                "thread_id = ? AND type IN (1, 2, 4, 5, 6) AND date < ?",
                arrayOf(threadId.toString(), before.date.toString()),
                "date DESC, _id DESC",
            )
            else -> SmsHistoryQuery(
                "thread_id = ? AND type IN (1, 2, 4, 5, 6) AND (date < ? OR (date = ? AND _id < ?))",
                arrayOf(threadId.toString(), before.date.toString(), before.date.toString(), before.providerId.toString()),
                "date DESC, _id DESC",
            )
        }
    }
}
