package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.notifications.AndroidQuietHours
import com.renvotro.midnightmessenger.notifications.CommunityAlertPolicy
import com.renvotro.midnightmessenger.notifications.MessageAlertPolicy
import com.renvotro.midnightmessenger.notifications.NotificationChoices
import com.renvotro.midnightmessenger.notifications.QuietAlertKind
import com.renvotro.midnightmessenger.notifications.QuietDecision
import com.renvotro.midnightmessenger.signalpilot.ChatEntry

/**
 * The alert gates for fresh messages and incoming calls: the message and community
 * alert policies first, then quiet hours.
 */
object QuietSignalAlerts {
    /** The last call held by quiet hours, as "peer:callId", so it is not asked about again. */
    @Volatile
    private var lastHeldCall: String? = null
    /**
     * Runs the same filter as alerting, so it also posts a ready digest as a side effect.
     */
    fun alertCount(context: Context, fresh: List<ChatEntry>): Int = alerting(context, fresh).size

    fun alerting(context: Context, fresh: List<ChatEntry>): List<ChatEntry> {
        // Post a held digest as soon as it is ready, rather than waiting for
        // some later call to do it.
        AndroidQuietHours.postDigestIfReady(context)
        // With no account id, no entry counts as quoting me.
        val me = SignalMessaging.myAccountId()
        val policy = NotificationChoices.communityAlerts(context)
        val byPolicy = fresh.filter { entry ->
            if (!MessageAlertPolicy.alerts(entry.kind, 0, entry.outgoing)) return@filter false
            // A null group, as in a direct chat, counts as not a community.
            val group = entry.groupId?.let(SignalMessaging::group)
            CommunityAlertPolicy.mayAlert(
                policy,
                group?.isCommunity == true,
                SignalMessaging.isMuted(context, entry.groupId ?: entry.peerAccountId),
                entry.mentionsMe,
                me != null && entry.quote?.author == me,
            )
        }
        // Returning here skips the screen check and the quiet-hours decisions when nothing passed
        // the policy.
        if (byPolicy.isEmpty()) return emptyList()
        // While the screen is visible, the policy alone decides; otherwise
        // quiet hours have the last word.
        if (SignalNotifications.screenVisible) return byPolicy
        // Each entry is decided by its group, or by its peer in a direct chat, with the sender
        // falling back to the peer.
        return byPolicy.filter { entry ->
            val kind = when {
                entry.groupId == null -> QuietAlertKind.DIRECT_MESSAGE
                entry.groupId?.let(SignalMessaging::group)?.isCommunity == true ->
                    QuietAlertKind.COMMUNITY_MESSAGE
                else -> QuietAlertKind.GROUP_MESSAGE
            }
            AndroidQuietHours.decide(
                context,
                kind,
                entry.groupId ?: entry.peerAccountId,
                entry.fromAccountId ?: entry.peerAccountId,
                entry.mentionsMe,
            ) == QuietDecision.ALERT
        }
    }

    /**
     * Whether an incoming call may ring. Calls must be allowed to ring at all, then
     * quiet hours decide. A held call is remembered by peer and call id, so repeated
     * rings of the same call are not asked about again.
     */
    fun mayRing(context: Context, peerAccountId: String, callId: String, groupId: String?): Boolean {
        if (!NotificationChoices.callsRing(context)) return false
        val answerKey = "$peerAccountId:$callId"
        // A held call is refused without asking quiet hours again.
        if (answerKey == lastHeldCall) return false
        val decision = AndroidQuietHours.decide(
            context,
            QuietAlertKind.CALL,
            groupId ?: peerAccountId,
            peerAccountId.ifEmpty { null },
            false,
        )
        // Only the latest HOLD is kept, so a newer held call makes an earlier one be asked about
        // again.
        if (decision == QuietDecision.HOLD) lastHeldCall = answerKey
        return decision == QuietDecision.ALERT
    }
}
