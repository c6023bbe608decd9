/*
 * Maps provider SMS types and status reports to app direction and delivery labels, and reconciles
 * an imported label with one the app tracked itself.
 */
package com.renvotro.midnightmessenger.carrier

import android.provider.Telephony
import android.telephony.SmsMessage

object SmsHistoryPolicy {
    /**
     * Only inbox rows are incoming; the four other listed types are outgoing, and any other type
     * yields null.
     */
    fun state(type: Int, status: Int): SmsHistoryState? = when (type) {
        Telephony.Sms.MESSAGE_TYPE_INBOX -> SmsHistoryState(false, "RECEIVED")
        // A sent row becomes DELIVERED only when its status is complete.
        Telephony.Sms.MESSAGE_TYPE_SENT -> SmsHistoryState(
            true,
            if (status == Telephony.Sms.STATUS_COMPLETE) "DELIVERED" else "SENT",
        )
        Telephony.Sms.MESSAGE_TYPE_OUTBOX -> SmsHistoryState(true, "SENDING")
        Telephony.Sms.MESSAGE_TYPE_FAILED -> SmsHistoryState(true, "FAILED")
        Telephony.Sms.MESSAGE_TYPE_QUEUED -> SmsHistoryState(true, "QUEUED")
        else -> null
    }

    /**
     * A local FAILED or DELIVERED always wins; otherwise an imported DELIVERED wins, and an
     * imported SENT or FAILED replaces a local QUEUED or SENDING. Example: local SENDING with
     * imported SENT gives SENT, but local SENT with imported FAILED stays SENT.
     */
    fun mergedDelivery(imported: String, locallyTracked: String?): String = when {
        locallyTracked == null -> imported
        locallyTracked in setOf("FAILED", "DELIVERED") -> locallyTracked
        imported == "DELIVERED" -> "DELIVERED"
        locallyTracked in setOf("QUEUED", "SENDING") && imported in setOf("SENT", "FAILED") -> imported
        else -> locallyTracked
    }

    /**
     * Only status reports can confirm, and a report in any other format never does.
     */
    fun confirmsDelivery(format: String?, status: Int?, isStatusReport: Boolean): Boolean = isStatusReport && when (format) {
        // TP-Status zero means the message was received; 32..63 are still pending.
        SmsMessage.FORMAT_3GPP -> status == 0
        // 0x020000 is the CDMA delivered status.
        SmsMessage.FORMAT_3GPP2 -> status == 0x20000
        else -> false
    }
}
