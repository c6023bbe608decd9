/*
 * Finds the cached inbox conversation for a carrier thread and refreshes that one thread when it
 * is missing. Returns null without read permission or when no match follows the refresh.
 */
package com.renvotro.midnightmessenger

import com.renvotro.midnightmessenger.carrier.CarrierInboxSync
import com.renvotro.midnightmessenger.carrier.canReadCarrierMessages
import com.renvotro.midnightmessenger.model.Conversation

internal suspend fun findCarrierConversation(
    activity: MainActivity,
    threadId: Long,
): Conversation? {
    if (!canReadCarrierMessages(activity)) return null
    // For example, thread 42 maps to "carrier:42".
    val stableId = "carrier:$threadId"
    activity.inboxRepository.find(stableId)?.let { return it }

    CarrierInboxSync.refreshThread(activity, threadId)
    return activity.inboxRepository.find(stableId)
}
