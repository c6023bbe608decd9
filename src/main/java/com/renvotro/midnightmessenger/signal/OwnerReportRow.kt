package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.signalpilot.ChatEntry
import com.renvotro.midnightmessenger.signalpilot.ReportInbox
import com.renvotro.midnightmessenger.signalpilot.ReportTriage

/** One report row: the chat entry plus its parsed report and local triage. */
class OwnerReportRow(
    val entry: ChatEntry,
    val parsed: ReportInbox.Parsed,
    val triage: ReportTriage,
) {
    /**
     * Two entries from the same peer with the same timestamp share a key, and so share triage.
     */
    val key: String get() = ReportTriage.key(entry.peerAccountId, entry.at)
    val reporter: String get() = entry.peerAccountId
}
