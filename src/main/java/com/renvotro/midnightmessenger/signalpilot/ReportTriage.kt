package com.renvotro.midnightmessenger.signalpilot

/**
 * Abuse-report triage. The status is the reporter's own record of what they did about a report:
 * which reports are still open and which were handled.
 *
 * It is also the retention hook: a resolved report is meant to be deleted after
 * [RETENTION_AFTER_RESOLVED_MS]. That is a reminder, not an automatic deletion; nothing here
 * deletes anything, the user is told on the screen where the report is made.
 */
data class ReportTriage(val status: ReportStatus = ReportStatus.NEW, val resolvedAt: Long? = null) {
    /** When this resolved report should be deleted. Null until resolved. */
    fun deleteBy(): Long? = resolvedAt?.plus(RETENTION_AFTER_RESOLVED_MS)

    /**
     * 90 days is 7,776,000,000 ms, which is past the Int range, so the product is built from a
     * Long (90L).
     */
    companion object {
        /** 90 days. A reminder only; nothing in this class deletes a report. */
        const val RETENTION_AFTER_RESOLVED_MS: Long = 90L * 24 * 60 * 60 * 1000

        /** The retention wording shown where the report is made. */
        const val RETENTION_NOTE =
            "Resolved reports are deleted within 90 days (kept up to 1 year only when needed for a " +
                "legal obligation or to stop repeated abuse). Nothing is deleted automatically: " +
                "delete the report message in its chat when it's time."

        /** A stable key for a report's triage row: the reporter's account and the report's send time. */
        fun key(reporterAccountId: String, sentAt: Long): String = "$reporterAccountId|$sentAt"

        /**
         * Normalise a user-chosen status into the row to persist. A RESOLVED row carries the
         * moment it was resolved, which the retention period counts from.
         *
         * Any other status clears that timestamp. Re-marking an already-resolved report keeps the
         * original moment, so a re-save does not restart the retention clock.
         */
        fun change(current: ReportTriage?, status: ReportStatus, now: Long): ReportTriage =
            when (status) {
                // The original resolve time is kept only when the current row is already RESOLVED;
                // a null or non-resolved row gets now. Example: resolved at 1,000 and re-marked at
                // 5,000 keeps 1,000, so deleteBy stays 7,776,001,000.
                ReportStatus.RESOLVED -> ReportTriage(status, resolvedAt = current?.resolvedAt?.takeIf { current.status == ReportStatus.RESOLVED } ?: now)
                else -> ReportTriage(status)
            }
    }
}
