package com.renvotro.midnightmessenger.notifications

/** What happens to an alert while Quiet Hours are active. */
object QuietHoursPolicy {
    /**
     * Decide whether [kind] should surface now. Order: communities-only →
     * calls → mentions → people → hold everything else.
     */
    fun decide(
        settings: QuietHoursSettings,
        active: Boolean,
        kind: QuietAlertKind,
        senderId: String?,
        mentionsMe: Boolean,
    ): QuietDecision {
        if (!active) return QuietDecision.ALERT
        // With communitiesOnly set, Quiet Hours hold only community messages; every other kind
        // alerts.
        if (settings.communitiesOnly && kind != QuietAlertKind.COMMUNITY_MESSAGE) {
            return QuietDecision.ALERT
        }
        if (kind == QuietAlertKind.CALL && settings.letCallsThrough) return QuietDecision.ALERT
        // A mention never lets a call through; only letCallsThrough does.
        if (mentionsMe && settings.letMentionsThrough && kind != QuietAlertKind.CALL) {
            return QuietDecision.ALERT
        }
        if (senderId != null && settings.allowedPeople.contains(senderId)) {
            return QuietDecision.ALERT
        }
        return QuietDecision.HOLD
    }

    /**
     * The combined policy with Do Not Disturb. While Do Not Disturb is
     * active it decides alone, without regard to mentions; otherwise the
     * Quiet Hours decision applies.
     */
    fun decide(
        settings: QuietHoursSettings,
        quietActive: Boolean,
        dndActive: Boolean,
        kind: QuietAlertKind,
        senderId: String?,
        mentionsMe: Boolean,
    ): QuietDecision {
        // While Do Not Disturb is active, quietActive and mentionsMe are ignored.
        if (dndActive) return DoNotDisturb.decide(settings, kind, senderId)
        return decide(settings, quietActive, kind, senderId, mentionsMe)
    }
}
