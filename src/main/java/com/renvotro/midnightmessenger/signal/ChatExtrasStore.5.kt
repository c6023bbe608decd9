package com.renvotro.midnightmessenger.signal

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow

object ChatExtrasStore {

    private val mutableQueue = MutableStateFlow(ScheduledQueue())

    /** Checks every scheduled message still held on the relay and settles it as sent or failed. */
    suspend fun reconcileRelay(context: Context) {
        load(context)
        val relayHeld = mutableQueue.value.items.filter { it.onRelay && !it.failed }
        if (relayHeld.isEmpty()) return
        // Any result other than Items leaves every held message unsettled until the next call.
        val schedules = SignalMessaging.relaySchedules(context) as? SignalMessaging.RelaySchedules.Items
            ?: return
        val now = System.currentTimeMillis()
        for (msg in relayHeld) {
            // A message missing from the relay list passes a null failed flag to relayOutcome.
            val entry = schedules.list.firstOrNull { it.id == msg.relayId }
            when (ScheduledQueue.relayOutcome(msg, entry?.failed, now)) {
                ScheduledQueue.RelayOutcome.SENT -> markSent(context, msg)
                ScheduledQueue.RelayOutcome.FAILED -> updateQueue(context) { it.failed(msg.id) }
                ScheduledQueue.RelayOutcome.WAITING -> Unit
            }
        }
    }

    /**
     * Reseals every relay-held scheduled message for the given [peer].
     * A refusal settles that message as sent.
     */
    suspend fun resealFor(context: Context, peer: String) {
        load(context)
        for (msg in mutableQueue.value.relayHeldFor(peer)) {
            // If relayId is null, this throws and the remaining reseals are skipped.
            val relayId = msg.relayId!!
            val sealed = SignalMessaging.resealOnRelay(
                context, relayId, peer, msg.text, msg.sendAt, msg.timer, msg.blob,
            )
            // Only an explicit false counts as a refusal; a null result leaves the message held on
            // the relay.
            if (sealed == false) markSent(context, msg)
        }
    }
}
