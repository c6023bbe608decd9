package com.renvotro.midnightmessenger.signal

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object ChatExtrasStore {

    private val mutex = Mutex()

    private val sending = Mutex()
    private val mutableQueue = MutableStateFlow(ScheduledQueue())

    suspend fun erase(context: Context) {
        withContext(Dispatchers.IO) { eraseStored(context) }
    }

    /**
     * What sending a scheduled message would do right now.
     */
    enum class Held { RELAY, PHONE, NOT_SCHEDULED, WHEN_ONLINE }

    /**
     * Send every message that has come due, one at a time, under a lock so
     * two workers can never post the same row twice.
     *
     * The queue is told whether each send went out or failed; after a
     * successful send the next message is scheduled and this one's stored
     * photo or blob is cleaned up.
     */
    private suspend fun sendItems(context: Context, due: List<ScheduledMessage>) {
        sending.withLock {
            for (message in due) {
                // Re-check under the lock: another worker may have beaten us here.
                if (mutableQueue.value.items.none { it.id == message.id }) continue

                // Drop the server's copy of it first. If that copy can't be
                // cancelled, it is marked sent and ours is not sent as well.
                var item = message
                val savedId = item.relayId
                if (savedId != null) {
                    // A row already marked failed skips the relay cancel and is sent from the
                    // phone with its relay id cleared.
                    if (!item.failed) {
                        val cancelled = SignalMessaging.cancelOnRelay(context, savedId)
                            ?: continue // no answer — try again later
                        if (!cancelled) { markSent(context, item); continue }
                    }
                    item = item.copy(relayId = null)
                }

                val id = item.id
                val outcome = runCatching {
                    val mediaPath = item.mediaFile
                    val blob = item.blob
                    val recipient = item.conversationId
                    // A blank caption becomes null for photo sends; text-only sends still pass the
                    // untrimmed text.
                    val body = item.text.trim().ifEmpty { null }
                    val photo = when {
                        mediaPath != null -> withContext(Dispatchers.IO) { readPhoto(context, mediaPath) }
                        blob != null -> SignalMessaging.scheduledMedia(context, blob)
                        else -> null
                    }
                    // A missing photo counts as an error text, so the row is marked failed rather
                    // than sent without its picture.
                    if (photo == null && (mediaPath != null || blob != null)) {
                        "The photo isn't on this phone anymore."
                    } else {
                        // Recipients prefixed "group:" are group ids; anything else is sent as a
                        // direct conversation.
                        val group = recipient.takeIf { it.startsWith("group:") }?.removePrefix("group:")
                        // Each send returns an error text, or null when it went out.
                        if (photo != null) {
                            if (group != null) SignalMessaging.sendGroupMedia(context, group, photo, body)
                            else SignalMessaging.sendMedia(context, recipient, photo, body)
                        } else {
                            if (group != null) SignalMessaging.sendGroupText(context, group, item.text)
                            else SignalMessaging.sendText(context, recipient, item.text)
                        }
                    }
                }.getOrElse { "Couldn't send." }

                val removed = updateQueue(context) { store ->
                    if (outcome == null) store.sent(id) else store.failed(id)
                }
                // Cleanup runs only when the queue update reports true and the send went out, so a
                // failed row keeps its photo or blob for a retry.
                if (removed && outcome == null) {
                    // Schedule the next message, then clean up what this one kept.
                    scheduleNext(context, item)
                    if (item.mediaFile != null) withContext(Dispatchers.IO) { forgetScheduledPhoto(context, item) }
                    item.blob?.let { SignalMessaging.forgetScheduledBlob(context, it) }
                }
            }
        }
    }
}
