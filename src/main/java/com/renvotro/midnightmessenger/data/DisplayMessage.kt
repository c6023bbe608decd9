package com.renvotro.midnightmessenger.data

import com.renvotro.midnightmessenger.carrier.MmsHistoryContent

/**
 * One message inside a detail pane.
 */
data class DisplayMessage(
    val id: String,
    val body: String,
    val sentAtMillis: Long,
    val outgoing: Boolean,
    val deliveryState: String,
    /** MMS content for this message, if any. */
    val mms: MmsHistoryContent? = null
) {
    /** Redacted so message content never ends up in logs. */
    override fun toString(): String = "DisplayMessage(redacted)"
}
