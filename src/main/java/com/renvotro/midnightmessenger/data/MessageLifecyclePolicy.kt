/*
 * Pure rules that decide which displayed messages can be retried or deleted and when stored
 * messages expire under chat retention. They also check whether a stored row still equals an
 * earlier copy.
 */
package com.renvotro.midnightmessenger.data

object MessageLifecyclePolicy {
    val hiddenStates = setOf("DELETING", "DELETED")
    fun isSms(id: String) = id.startsWith("local-sms:") || id.startsWith("carrier-sms:")
    fun canRetry(message: DisplayMessage) = isSms(message.id) &&
        message.outgoing &&
        message.deliveryState == "FAILED" &&
        message.body.isNotBlank() &&
        message.body.length <= 10_000
    /**
     * FAILED messages can be deleted but never expire, and MMS ids can be deleted but never
     * retried.
     */
    fun canDelete(message: DisplayMessage) = setOf("RECEIVED", "SENT", "DELIVERED", "FAILED", "DELIVERY_UNKNOWN").contains(message.deliveryState) &&
        (isSms(message.id) || message.id.startsWith("carrier-mms:") || message.id.startsWith("received-mms:"))

    /**
     * Example: with retention 1000 ms starting at 500, a message sent at 600 expires once now
     * reaches 1600. A retention or start of zero turns expiry off.
     */
    fun expires(sentAt: Long, state: String, option: ChatOptions, now: Long) =
        option.localRetentionMillis > 0 && option.localRetentionSince > 0 &&
            sentAt >= option.localRetentionSince && sentAt <= now &&
            now - sentAt >= option.localRetentionMillis &&
            setOf("RECEIVED", "SENT", "DELIVERED", "DELIVERY_UNKNOWN").contains(state)

    /**
     * Byte arrays are compared by content, because == on arrays compares only identity.
     */
    fun matches(row: MessageEntity, review: MessageEntity) =
        row.id == review.id && row.conversationId == review.conversationId &&
            row.sentAtMillis == review.sentAtMillis && row.direction == review.direction &&
            row.deliveryState == review.deliveryState &&
            row.carrierMessageId == review.carrierMessageId &&
            row.bodyEncrypted.contentEquals(review.bodyEncrypted) &&
            row.senderEncrypted.contentEquals(review.senderEncrypted)
}
