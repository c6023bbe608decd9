package com.renvotro.midnightmessenger.signalpilot

import java.util.Base64

/**
 * The small rules a group call lives by, kept apart so they can be tested on their own.
 */
object GroupCallPolicy {
    const val MAX_AUDIO_PARTICIPANTS = 16
    const val MAX_VIDEO_PARTICIPANTS = 8

    fun maxParticipants(video: Boolean): Int =
        if (video) MAX_VIDEO_PARTICIPANTS else MAX_AUDIO_PARTICIPANTS

    /** Whether the room is too full for this phone to join. */
    fun full(video: Boolean, othersInRoom: Int): Boolean = othersInRoom + 1 > maxParticipants(video)

    /** How long after its claimed send time a call notice may still be used. */
    const val TTL_MS: Long = 2 * 60 * 60 * 1000

    /** How far a send time may be off from this phone's clock and still count. */
    const val CLOCK_SKEW_MS: Long = 2 * 60 * 1000

    /**
     * Whether an offer may still be believed: it is for the group's current epoch, its send time is
     * not too far ahead of this phone's clock, and it is not older than [TTL_MS].
     */
    fun usable(offerEpoch: Int, groupEpoch: Int, sentAt: Long, now: Long): Boolean =
        offerEpoch == groupEpoch &&
            sentAt <= CLOCK_SKEW_MS + now &&
            now - sentAt <= TTL_MS

    /**
     * Whether a call at [epoch] still belongs to a group this phone is a member of.
     */
    fun stillCurrent(group: ChatGroup?, me: String, epoch: Int): Boolean =
        group != null && stillCurrent(group.members, group.epoch, me, epoch)

    /**
     * The same rule over a roster and epoch passed in directly.
     */
    fun stillCurrent(members: List<String>, groupEpoch: Int, me: String, callEpoch: Int): Boolean =
        me in members && groupEpoch == callEpoch

    /**
     * Whether an offer should replace the call already known.
     *
     * With nothing known, it does. Otherwise the offer must be recent, and wins if it was sent
     * earlier, or at the same moment with the smaller call id, so every member settles on the same call.
     */
    fun replaces(
        knownStartedAt: Long?,
        knownCallId: String?,
        offerSentAt: Long,
        offerCallId: String,
        now: Long,
    ): Boolean {
        if (knownStartedAt == null || knownCallId == null) return true
        // This checks age only, so a known call is never displaced by an offer sent more than two
        // minutes ago.
        if (now - offerSentAt > CLOCK_SKEW_MS) return false
        // Ties break on plain string order of call ids, so every member picks the same call
        // without asking another.
        return offerSentAt < knownStartedAt ||
            (offerSentAt == knownStartedAt && offerCallId < knownCallId)
    }

    /**
     * The call key in the form handed to LiveKit as its shared key: base64url without padding.
     */
    fun liveKitSharedKey(mediaKey: ByteArray): String {
        // A key of any other length throws IllegalArgumentException. Thirty-two bytes encode to 43
        // characters.
        require(mediaKey.size == 32) { "a call key is 32 bytes" }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(mediaKey)
    }
}
