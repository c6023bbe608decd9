package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.signalpilot.SignalAccount
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object ChatExtrasStore {

    /** The scheduled-message queue. */
    private val mutableQueue = MutableStateFlow(ScheduledQueue())
    val queue: StateFlow<ScheduledQueue> = mutableQueue

    /** Replace the text of a scheduled message, resealing a live relay hold with the new text. */
    suspend fun editText(context: Context, id: String, text: String): Boolean {
        load(context)
        val target = mutableQueue.value.items.firstOrNull { it.id == id } ?: return false
        // An attached blob takes the new text as its caption.
        val sealedBlob = target.blob?.let { SignalAccount.ScheduledBlob.decode(it)?.withCaption(text)?.encode() }
        target.relayId?.let { release ->
            // Only a live, not failed hold is resealed on the relay before the local edit.
            if (!target.failed) {
                if (!target.isGroup) {
                    when (SignalMessaging.resealOnRelay(context, release,
                        target.conversationId, text, target.sendAt, target.timer, sealedBlob)) {
                        true -> { /* swapped below */ }
                        // The relay no longer holds it: drop our copy.
                        false -> {
                            markSent(context, target)
                            return false
                        }
                        // An unknown relay outcome leaves the queue untouched, so the local text
                        // never runs ahead of what the relay holds.
                        null -> return false
                    }
                } else {
                    // The relay call gets the group id without the "group:" prefix.
                    val result = SignalMessaging.resealGroupOnRelay(context, release,
                        target.conversationId.removePrefix("group:"),
                        text, target.sendAt, target.timer, sealedBlob) ?: return false
                    when (result.outcome) {
                        // Swapped atomically below.
                        SignalAccount.GroupReseal.RESEALED -> {
                            // The new stamp replaces relayId and attempts restart at zero in the
                            // same update as the text, so the entry never points at the old hold.
                            return updateQueue(context) {
                                val edited = it.editText(id, text)
                                if (edited == null) null
                                else edited.update(id) { entry ->
                                    entry.copy(blob = sealedBlob ?: entry.blob, relayId = result.stamp, attempts = 0)
                                }
                            }
                        }
                        // The hold already ended. Drop our copy rather than have it send once more.
                        SignalAccount.GroupReseal.RELEASED -> {
                            markSent(context, target)
                            return false
                        }
                        // A hold we can't spend is as good as dead.
                        SignalAccount.GroupReseal.CANCELLED -> {
                            updateQueue(context) { it.failed(target.id) }
                            return false
                        }
                        SignalAccount.GroupReseal.NOT_NOW -> return false
                    }
                }
            }
        }
        // Reached for entries with no relay hold, for failed holds, and after a successful
        // one-to-one reseal.
        return updateQueue(context) {
            val edited = it.editText(id, text)
            if (edited == null) null
            else if (sealedBlob != null) edited.update(id) { entry -> entry.copy(blob = sealedBlob) }
            else edited
        }
    }

    suspend fun sendDue(context: Context, onlyId: String? = null) {
        load(context)
        // One clock reading serves both the released check and the due check.
        val now = System.currentTimeMillis()
        // Only a full sweep reconciles, reseals and promotes repeats; a single-message send skips them.
        if (onlyId == null && mutableQueue.value.releasedByNow(now).isNotEmpty()) reconcileRelay(context)
        if (onlyId == null && mutableQueue.value.relayHeldGroups().isNotEmpty()) resealGroups(context)
        if (onlyId == null) promoteRepeats(context)
        // Read after the sweep steps so the due list reflects their changes; an onlyId that
        // matches nothing sends nothing.
        val due = mutableQueue.value.let { q ->
            if (onlyId != null) q.items.filter { it.id == onlyId } else q.due(now)
        }
        sendItems(context, due)
        if (onlyId != null) return
        // A full sweep also sends what was waiting for the network.
        sendWhenOnline(context)
    }
}
