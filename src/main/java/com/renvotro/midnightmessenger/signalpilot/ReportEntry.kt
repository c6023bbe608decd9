package com.renvotro.midnightmessenger.signalpilot

/** A report filed against a message in a group. */
internal class ReportEntry(
    /** Group the reported message belongs to. */
    val groupId: String,
    /** Account id of the reporter. */
    val reporterAccountId: String,
    /** Author of the reported message. */
    val targetAuthor: String,
    /** Send time of the reported message. */
    val targetSentAt: Long,
    val reason: String?,
    /** When the report was made. */
    val at: Long,
)
