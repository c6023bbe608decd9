/*
 * Undoes a conversation screen's setup when its Compose effect leaves composition: dispose
 * detaches the lifecycle observer, releases the notification visibility token, then flushes the
 * conversation's draft.
 */
package com.renvotro.midnightmessenger

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.renvotro.midnightmessenger.data.ChatDrafts
import com.renvotro.midnightmessenger.model.Conversation
import com.renvotro.midnightmessenger.notifications.SmsNotifications

internal class ConversationDisposableEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val visibleToken: Any,
    private val drafts: ChatDrafts,
    private val conversation: Conversation,
) : DisposableEffectResult {

    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        SmsNotifications.leave(visibleToken)
        // Runs after the observer is removed, so that observer no longer receives this owner's
        // lifecycle events during the flush.
        drafts.flush(conversation.id)
    }
}
