package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.signalpilot.SignalAccount
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex

object ChatExtrasStore {
    // Keeps reseal passes from overlapping.
    private val resealing = Mutex()

    private val mutableQueue = MutableStateFlow(ScheduledQueue())
    val queue: StateFlow<ScheduledQueue> = mutableQueue

    // Reseals relay-held group messages whose group stamp no longer matches
    // the one they were sealed for, or that `force` names. A pass that finds
    // another one already running returns at once.
    suspend fun resealGroups(context: Context, force: Set<String> = emptySet()) {
        load(context)
        val held = mutableQueue.value.relayHeldGroups()
        if (held.isEmpty()) return
        // Tested after the empty check, so an idle queue never takes the lock. tryLock makes a
        // concurrent call skip rather than wait.
        if (!resealing.tryLock()) return
        try {
            // Re-read after locking, since the snapshot above may be stale.
            for (message in mutableQueue.value.relayHeldGroups()) {
                val groupId = message.conversationId.removePrefix("group:")
                val freshStamp = SignalMessaging.groupScheduleStamp(context, groupId)
                // A null fresh stamp counts as out of date, so the message is resealed.
                val upToDate = freshStamp != null && freshStamp == message.stamp
                val forced = message.id in force
                if (upToDate && !forced) continue
                val relayId = message.relayId!!
                // A null result leaves the message unchanged for a later pass.
                val fresh = SignalMessaging.resealGroupOnRelay(
                    context, relayId, groupId, message.text, message.sendAt,
                    message.timer, message.blob,
                ) ?: continue
                when (fresh.outcome) {
                    SignalAccount.GroupReseal.RESEALED -> updateQueue(context) { q ->
                        // Record the stamp the reseal was made for.
                        q.update(message.id) { it.copy(stamp = fresh.stamp) }
                    }
                    SignalAccount.GroupReseal.RELEASED ->
                        markSent(context, message)
                    SignalAccount.GroupReseal.CANCELLED ->
                        updateQueue(context) { it.failed(message.id) }
                    SignalAccount.GroupReseal.NOT_NOW -> Unit
                }
            }
        } finally {
            // In finally, so a throwing reseal cannot leave the mutex held, which would make every
            // later pass return at once.
            resealing.unlock()
        }
    }

    // Counts a send to the conversation against its relay-held group messages
    // and reseals the ones the queue hands back.
    suspend fun noteGroupSend(context: Context, conversationId: String) {
        load(context)
        if (mutableQueue.value.relayHeldGroups().none {
                it.conversationId == conversationId
            }
        ) return
        var expired = emptyList<String>()
        // Expired ids leave the update through the captured var, so the reseal runs only after
        // updateQueue returns.
        updateQueue(context) {
            val (next, e) = it.countGroupSend(conversationId)
            expired = e
            next
        }
        if (expired.isNotEmpty()) resealGroups(context, expired.toSet())
    }

}
