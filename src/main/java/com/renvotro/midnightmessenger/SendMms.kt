/*
 * Sends an MMS for one conversation. It builds a draft with the conversation's single address as
 * the only recipient, hands it to the platform sender, and reports the captured outcome on the
 * main dispatcher.
 */
package com.renvotro.midnightmessenger

import android.content.Context
import com.renvotro.midnightmessenger.carrier.MmsDraft
import com.renvotro.midnightmessenger.carrier.PlatformMmsSender
import com.renvotro.midnightmessenger.model.Conversation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.sendMms(
    subscriptionId: Int?,
    conversation: Conversation,
    text: String,
    attachmentIds: List<String>,
    onResult: (String) -> Unit
) {
    val result = runCatching {
        // A null subscription makes requireNotNull throw with this message, and runCatching
        // records that as a failed result.
        val checkedSubscriptionId = requireNotNull(subscriptionId) {
            "Choose a SIM before preparing MMS"
        }
        PlatformMmsSender.send(
            context = this as Context,
            draft = MmsDraft(
                conversationId = conversation.id,
                recipients = listOf(conversation.address),
                subject = null,
                text = text.takeIf { it.isNotBlank() },
                attachmentIds = attachmentIds,
                subscriptionId = checkedSubscriptionId
            )
        )
    }
    withContext(Dispatchers.Main) { MmsResultReporter(this@sendMms, onResult, result).report() }
}
