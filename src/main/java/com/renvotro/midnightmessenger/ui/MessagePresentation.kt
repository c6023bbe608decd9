/*
 * Turns a display message into a status label and explanation, each given as literal text and as a
 * resource id, and filters messages by body text. Carrier MMS messages are recognised by an id
 * prefix and judged only by direction and delivery state. Outgoing texts also treat QUEUED or
 * SENDING as unconfirmed once they are old enough. canReuse is set only for a stale pending text,
 * DELIVERY_UNKNOWN and a failed text; it is never set for MMS.
 */
package com.renvotro.midnightmessenger.ui

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.data.DisplayMessage

object MessagePresentation {
    /**
     * Two minutes (120,000 ms). A QUEUED or SENDING text at least this old is shown as unconfirmed
     * instead of Preparing or Sending.
     */
    const val PENDING_AFTER_MILLIS = 2 * 60_000L

    /**
     * The checks run in order: MMS id prefix, incoming, stale pending, then delivery state. The
     * stale check needs now at or after sentAtMillis, so a timestamp in the future never counts as
     * stale. For example, sent at 1,000,000 and now 1,120,000 gives a difference of 120,000, which
     * reads unconfirmed; at 1,119,999 the text still reads Sending. Any text state not listed
     * falls to Status unavailable.
     */
    fun status(
        message: DisplayMessage,
        now: Long
    ): MessageStatus = if (message.id.startsWith("carrier-mms:")) {
        // An incoming MMS gets one fixed status whatever its delivery state. An outgoing MMS only
        // distinguishes SENT and FAILED, and any other state, including null or unknown, reads as
        // waiting in the outbox.
        if (!message.outgoing) MessageStatus(
            label = "Received MMS",
            labelRes = R.string.main_status_received_mms,
            explanation = "This MMS is stored on this phone. It uses carrier messaging without end-to-end encryption.",
            explanationRes = R.string.main_status_received_mms_detail
        )
        else when (message.deliveryState) {
            "SENT" -> MessageStatus(
                label = "Sent MMS",
                labelRes = R.string.main_status_sent_mms,
                explanation = "Android's carrier history marks this MMS as sent. Recipient delivery and reading are not confirmed.",
                explanationRes = R.string.main_status_sent_mms_detail
            )
            "FAILED" -> MessageStatus(
                label = "MMS send failed",
                labelRes = R.string.main_status_mms_failed,
                explanation = "Android's carrier history marks this MMS as failed. This build does not resend MMS.",
                explanationRes = R.string.main_status_mms_failed_detail
            )
            else -> MessageStatus(
                label = "MMS status unconfirmed",
                labelRes = R.string.main_status_mms_unconfirmed,
                explanation = "This MMS is in Android's outbox. This build does not send or automatically retry it.",
                explanationRes = R.string.main_status_mms_unconfirmed_detail
            )
        }
    } else if (!message.outgoing) {
        MessageStatus(
            label = "Received",
            labelRes = R.string.main_status_received,
            explanation = "This text was received on this phone.",
            explanationRes = R.string.main_status_received_detail
        )
    } else if (
        message.deliveryState in setOf("QUEUED", "SENDING") &&
        now >= message.sentAtMillis &&
        now - message.sentAtMillis >= PENDING_AFTER_MILLIS
    ) MessageStatus(
        label = "Status unconfirmed",
        labelRes = R.string.main_status_unconfirmed,
        explanation = "The phone hasn't confirmed whether this text was sent. Check with the recipient before trying again. It has not been resent automatically.",
        explanationRes = R.string.main_status_unconfirmed_detail,
        canReuse = true
    ) else when (message.deliveryState) {
        "QUEUED" -> MessageStatus(
            label = "Preparing",
            labelRes = R.string.main_status_preparing,
            explanation = "This text is being prepared for your carrier.",
            explanationRes = R.string.main_status_preparing_detail
        )
        "SENDING" -> MessageStatus(
            label = "Sending",
            labelRes = R.string.main_status_sending,
            explanation = "Waiting for your phone's send result. This does not confirm delivery.",
            explanationRes = R.string.main_status_sending_detail
        )
        "SENT" -> MessageStatus(
            label = "Sent",
            labelRes = R.string.main_status_sent,
            explanation = "Your phone reported a successful send. Delivery to the recipient has not been confirmed.",
            explanationRes = R.string.main_status_sent_detail
        )
        "DELIVERED" -> MessageStatus(
            label = "Delivered",
            labelRes = R.string.main_status_delivered,
            explanation = "A carrier delivery report confirmed delivery. This does not mean the recipient has read it.",
            explanationRes = R.string.main_status_delivered_detail
        )
        "DELIVERY_UNKNOWN" -> MessageStatus(
            label = "Delivery unconfirmed",
            labelRes = R.string.main_status_delivery_unknown,
            explanation = "A delivery report did not confirm successful delivery. The recipient may still have received the text.",
            explanationRes = R.string.main_status_delivery_unknown_detail,
            canReuse = true
        )
        "FAILED" -> MessageStatus(
            label = "Couldn't send",
            labelRes = R.string.main_status_failed,
            explanation = "One or more SMS parts failed. Some parts may have arrived. Check before sending the text again.",
            explanationRes = R.string.main_status_failed_detail,
            canReuse = true
        )
        else -> MessageStatus(
            label = "Status unavailable",
            labelRes = R.string.main_status_unavailable,
            explanation = "There is no reliable delivery status for this text.",
            explanationRes = R.string.main_status_unavailable_detail
        )
    }

    /**
     * Returns the same list unchanged when the query is blank after trimming. Otherwise it keeps,
     * in their original order, only messages whose body contains the query, ignoring case.
     */
    fun search(
        messages: List<DisplayMessage>,
        query: String
    ): List<DisplayMessage> {
        // Trims first and then keeps at most 200 characters, so a longer query is matched only on
        // its first 200 characters.
        val needle = query.trim().take(200)
        if (needle.isEmpty()) return messages
        return messages.filter { it.body.contains(needle, ignoreCase = true) }
    }
}
