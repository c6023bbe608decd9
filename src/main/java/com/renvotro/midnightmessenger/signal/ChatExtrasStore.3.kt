package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.signalpilot.SignalAccount
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

object ChatExtrasStore {
    internal val mutableQueue = MutableStateFlow(ScheduledQueue())
    val queue: StateFlow<ScheduledQueue> = mutableQueue

    private val backOnline = Mutex()
    @Volatile private var lastRemoveWasSent = false

    // Builds the queue entry for a message the relay is holding.
    private fun scheduleAnywhereEntry(
        q: ScheduledQueue,
        conversationId: String,
        media: PreparedMedia?,
        caption: String?,
        text: String,
        result: SignalAccount.ScheduleResult,
        mediaFile: String?,
        repeat: Repeat?,
        first: Long,
    ): ScheduledQueue {
        // Throws ClassCastException unless the caller passes a Held result; only held messages get
        // a queue entry here.
        val held = result as SignalAccount.ScheduleResult.Held
        // With media the caption becomes the body (null gives "") and text is ignored; the second
        // argument is one minute before now.
        return q.add(
            ScheduledMessage(
                id = UUID.randomUUID().toString(),
                conversationId = conversationId,
                body = if (media != null) caption ?: "" else text,
                sendAt = held.sentAt,
                relayId = held.relayId,
                timer = held.timer,
                mediaFile = mediaFile,
                mediaMime = media?.mime,
                blob = held.stamp,
                repeat = repeat,
                recurringSendAt = if (repeat != null) first else held.sentAt,
            ),
            System.currentTimeMillis() - 60_000L,
        )
    }

    suspend fun scheduleWhenOnline(
        context: Context,
        conversationId: String,
        text: String,
    ): Boolean {
        // Blank text is rejected before the queue is touched.
        if (text.isBlank()) return false
        val now = System.currentTimeMillis()
        return updateQueue(context) { q ->
            q.add(
                ScheduledMessage(
                    id = UUID.randomUUID().toString(),
                    conversationId = conversationId,
                    body = text,
                    sendAt = now,
                    waitForConnection = true,
                ),
                now,
            )
        }
    }

    suspend fun sendWhenOnline(context: Context): Int {
        load(context)
        if (queue.value.waitingForConnection().isEmpty()) return 0
        // Only one send pass runs at a time; a concurrent caller just reports how many are still
        // waiting.
        if (!backOnline.tryLock()) return queue.value.waitingForConnection().size
        try {
            // Nothing is sent unless home answered recently; entries stay queued until a later
            // call.
            if (SignalMessaging.homeAnsweredRecently()) {
                sendItems(context, queue.value.waitingForConnection())
            }
        } finally {
            backOnline.unlock()
        }
        // Counts what is still waiting after the send attempt.
        return queue.value.waitingForConnection().size
    }

    suspend fun schedule(
        context: Context,
        conversationId: String,
        text: String,
        sendAt: Long,
        photo: PreparedMedia? = null,
        repeat: Repeat? = null,
        first: Long = sendAt,
    ): Boolean = withContext(Dispatchers.IO) {
        scheduleAnywhere(context, conversationId, text, sendAt, photo, repeat, first)
    }

    suspend fun remove(context: Context, id: String): Boolean {
        val message = queue.value.items.firstOrNull { it.id == id }
        // Reset on every call so the flag describes only this removal.
        lastRemoveWasSent = false
        // Only live relay-held entries need the relay's consent; local or failed ones are removed
        // directly.
        if (message?.relayId != null && !message.failed) {
            when (SignalMessaging.cancelOnRelay(context, message.relayId)) {
                // The relay could not be asked; leave the entry alone.
                null -> return false
                // The relay already delivered it: record it as sent instead of removing it.
                false -> {
                    markSent(context, message, false)
                    lastRemoveWasSent = true
                    return false
                }
                true -> {}
            }
        }
        val mediaFile = message?.mediaFile
        val removed = updateQueue(context) { it.remove(id) }
        // The file is deleted only if the entry was actually removed; the delete result is
        // ignored.
        if (removed && mediaFile != null) {
            withContext(Dispatchers.IO) {
                File(context.filesDir, mediaFile).delete()
            }
        }
        if (removed && message?.blob != null) {
            SignalMessaging.forgetScheduledBlob(context, message.blob)
        }
        return removed
    }

    suspend fun cancelRelayHeldFor(context: Context, conversationId: String) {
        load(context)
        val held = mutableQueue.value.items.filter {
            it.onRelay && !it.failed && it.conversationId == conversationId
        }
        for (message in held) {
            // Throws if an entry marked onRelay has no relayId.
            when (SignalMessaging.cancelOnRelay(context, message.relayId!!)) {
                // A successful cancel keeps the entry but marks it failed; null leaves it
                // unchanged.
                true -> updateQueue(context) { it.failed(message.id) }
                false -> markSent(context, message, false)
                null -> Unit
            }
        }
    }
}
