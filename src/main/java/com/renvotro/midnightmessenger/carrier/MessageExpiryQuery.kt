/*
 * Narrows an SMS or MMS history query to a date range and to type or box values 1 and 2, appending
 * placeholders and their arguments to the base selection.
 */
package com.renvotro.midnightmessenger.carrier

internal object MessageExpiryQuery {
    /** SMS dates are milliseconds; MMS dates are seconds, with the range rounded inward. */
    fun restrict(
        base: SmsHistoryQuery,
        range: LongRange?,
        mms: Boolean,
    ): SmsHistoryQuery {
        // A null range returns the query unchanged; ranges that are empty or start at zero or
        // below are rejected.
        if (range == null) return base
        require(range.first > 0 && range.last >= range.first)
        val start = if (mms) {
            // The start rounds up and the end rounds down, e.g. 1500..4500 ms becomes 2..4
            // seconds.
            range.first / 1000 + if (range.first % 1000 == 0L) 0 else 1
        } else range.first
        val end = if (mms) range.last / 1000 else range.last
        val typeClause = if (mms) "msg_box IN (1, 2)" else "type IN (1, 2)"
        return SmsHistoryQuery(
            "${base.selection} AND date >= ? AND date <= ? AND $typeClause",
            base.arguments + arrayOf(start.toString(), end.toString()),
            base.order,
        )
    }
}
