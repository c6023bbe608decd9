package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.signalpilot.SignalAccount

object ChatExtrasStore {

    // When the relay was last checked.
    @Volatile private var relayCheckedAt = 0L
    // Sends further ahead than this (30 days) stay on the phone.
    private const val PHONE_MONTH_MS = 30L * 24 * 60 * 60 * 1000

    // Where a scheduleAnywhere request ended up.
    enum class Held { RELAY, PHONE, NOT_SCHEDULED, WHEN_ONLINE }

    // Schedules a send on the relay when it is reachable and takes the chat,
    // otherwise on the phone. A send for when the contact is online is held
    // separately and cannot carry a photo.
    suspend fun scheduleAnywhere(
        context: Context, conversationId: String, text: String, sendAt: Long,
        photo: PreparedMedia?, repeat: Repeat?, first: Long,
    ): Held {
        // A sendAt of -1 means "when the contact is online" rather than a time. That hold cannot
        // carry a photo, so a photo send here is refused rather than moved to the phone.
        if (sendAt == -1L) {
            if (photo != null) return Held.NOT_SCHEDULED
            return if (scheduleWhenOnline(context, conversationId, text)) Held.WHEN_ONLINE else Held.NOT_SCHEDULED
        }
        // A photo send does not repeat.
        val relaySchedule = if (photo == null) repeat else null
        // Only sends within a month, with the relay reachable and the chat
        // eligible, go to the relay.
        if (sendAt <= System.currentTimeMillis() + PHONE_MONTH_MS && checkRelay(context) &&
            relayEligible(conversationId, photo != null)) {
            // A "group:" prefix marks a group chat. The rest of the id is the group id.
            val groupId = if (conversationId.startsWith("group:"))
                conversationId.removePrefix("group:") else null
            // The caption is the trimmed text, or null when it is blank. The queue still keeps the
            // untrimmed text.
            val photoCaption = text.trim().takeIf { it.isNotEmpty() }
            val result = when {
                groupId != null && photo != null ->
                    SignalMessaging.scheduleGroupMediaOnRelay(context, groupId, photo, photoCaption, sendAt)
                groupId != null -> SignalMessaging.scheduleGroupOnRelay(context, groupId, text, sendAt)
                photo != null ->
                    SignalMessaging.scheduleMediaOnRelay(context, conversationId, photo, photoCaption, sendAt)
                else -> SignalMessaging.scheduleOnRelay(context, conversationId, text, sendAt)
            }
            when (result) {
                is SignalAccount.ScheduleResult.Held -> {
                    // Record the relay-held send in the local queue.
                    val carried = result.blob?.encode()
                    // The queue keeps the sendAt the relay returned, not the one requested, so the
                    // local entry matches what the relay holds.
                    val kept = updateQueue(context) { q -> q.copy(items = q.items + ScheduledChat(
                        id = java.util.UUID.randomUUID().toString(),
                        conversationId = conversationId,
                        text = text,
                        sendAt = result.sendAt,
                        photoM3 = photo?.encodeM3(),
                        photoLabel = photo?.label,
                        photoCaption = photoCaption,
                        createdAt = System.currentTimeMillis(),
                        repeat = relaySchedule,
                        cycleStart = first,
                        relayId = result.relayId,
                        relayLastSync = System.currentTimeMillis(),
                        relayBlob = carried,
                    )) }
                    if (kept) return Held.RELAY
                    // The queue could not be updated: withdraw the send from
                    // the relay and drop its carried blob.
                    SignalMessaging.cancelOnRelay(context, result.relayId)
                    SignalMessaging.forgetScheduledBlob(context, carried)
                    return Held.NOT_SCHEDULED
                }
                // The recipient's identity changed: nothing is scheduled.
                is SignalAccount.ScheduleResult.IdentityChanged -> return Held.NOT_SCHEDULED
                // The relay does not take this send: check it again next time.
                SignalAccount.ScheduleResult.Unsupported -> relayCheckedAt = 0
                else -> {}
            }
        }
        // The phone takes the send when it is over a month ahead, the relay is unreachable or
        // ineligible, or the relay answered Unsupported or anything other than Held or
        // IdentityChanged. A photo send still loses its repeat.
        return if (schedule(context, conversationId, text, sendAt, photo, relaySchedule, first)) Held.PHONE else Held.NOT_SCHEDULED
    }

}
