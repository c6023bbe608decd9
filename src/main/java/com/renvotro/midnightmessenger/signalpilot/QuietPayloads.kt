/*
 * Decides whether an incoming chat or poll payload is handled silently, without a notification.
 * For chat payloads, a fixed set of control and metadata types is quiet. Call payloads are quiet
 * only for actions in IN_CALL, and any other chat payload notifies.
 */
package com.renvotro.midnightmessenger.signalpilot

/** Hangi yüklerin sessiz (bildirimsiz) işlendiğini belirler. */
object QuietPayloads {
    private val IN_CALL = setOf(
        CallAction.REACT, CallAction.RINGING,
        CallAction.VIDEO_ASK, CallAction.VIDEO_YES, CallAction.VIDEO_NO, CallAction.WATCH,
    )

    fun quiet(payload: ChatPayload): Boolean = when (payload) {
        is ChatPayload.Receipt, is ChatPayload.Typing, is ChatPayload.GroupTyping,
        is ChatPayload.Presence, is ChatPayload.GroupKey, is ChatPayload.SenderKeyRequest,
        is ChatPayload.Profile, is ChatPayload.Reaction, is ChatPayload.Edit,
        is ChatPayload.Delete, is ChatPayload.Pin, is ChatPayload.Timer,
        is ChatPayload.LiveLocationUpdate, is ChatPayload.Mute,
        is ChatPayload.HostSettings, is ChatPayload.Interest,
        is ChatPayload.GroupPhoto, is ChatPayload.MemberReveal -> true
        // Arama içi sinyaller sessizdir.
        is ChatPayload.Call -> payload.action in IN_CALL
        else -> false
    }

    /**
     * Only a new Poll notifies; every other poll payload is quiet.
     */
    fun quiet(payload: PollPayload): Boolean = payload !is PollPayload.Poll
}
