/*
 * Decides, without keeping state, which call sounds and vibrations apply. It covers whether
 * ringback or an incoming ring should run, which cue and haptic a change between two CallState
 * snapshots earns, and how the ringer mode, Do Not Disturb and a quiet hold combine into a
 * RingAllowance. CallTones calls it with the previous and new snapshots and with system settings,
 * so the caller must keep the previous snapshot itself.
 */
package com.renvotro.midnightmessenger.signal

import android.app.NotificationManager
import android.media.AudioManager
import com.renvotro.midnightmessenger.ui.AppHaptic

object CallTonePolicy {
    /**
     * Ringback is only for one-to-one outgoing calls (groupId null), and only once the offer has
     * been delivered, so a group call or an undelivered offer stays quiet.
     */
    fun ringback(state: CallState?): Boolean =
        state != null && state.groupId == null && state.phase == CallPhase.CALLING_OUT && state.offerDelivered

    /**
     * An incoming ring needs the call screen visible, and a group call rings only when ringFrom is
     * set.
     */
    fun ring(state: CallState?, screenVisible: Boolean): Boolean =
        screenVisible && state != null && (state.groupId == null || state.ringFrom != null) && state.phase == CallPhase.RINGING_IN

    /**
     * Returns null when either snapshot is missing or the peer or group differs, so moving to
     * another conversation never plays a tone. Reconnect changes are checked first because they
     * can happen while the phase stays IN_CALL.
     */
    fun cue(before: CallState?, after: CallState?): CallCue? {
        if (before == null || after == null || before.peerAccountId != after.peerAccountId || before.groupId != after.groupId) return null
        reconnectCue(before, after)?.let { return when (it) {
            CallContinuity.Cue.STARTED -> CallCue.RECONNECTING
            CallContinuity.Cue.BACK -> CallCue.RECONNECTED
        } }
        if (before.phase == after.phase) return null
        // Pick-up is checked before CONNECT, so RINGING_IN to CONNECTING plays PICK_UP and not
        // another cue.
        if (pickedUp(before, after)) return CallCue.PICK_UP
        if (after.phase == CallPhase.IN_CALL) return CallCue.CONNECT
        // An incoming call that ends while still ringing gets no cue. For example, RINGING_IN to
        // ENDED returns null, while CALLING_OUT to ENDED with DECLINED returns BUSY.
        if (after.phase != CallPhase.ENDED || before.phase == CallPhase.RINGING_IN) return null
        return when (after.end) {
            CallEnd.BUSY, CallEnd.DECLINED -> CallCue.BUSY
            CallEnd.NO_ANSWER, CallEnd.FAILED, CallEnd.DROPPED -> CallCue.UNAVAILABLE
            else -> CallCue.END
        }
    }

    /**
     * Follows the same order as cue, but only FAILED or DROPPED endings vibrate. Busy, declined
     * and normal endings return null.
     */
    fun haptic(before: CallState?, after: CallState?): AppHaptic? {
        if (before == null || after == null || before.peerAccountId != after.peerAccountId || before.groupId != after.groupId) return null
        reconnectCue(before, after)?.let { return when (it) {
            CallContinuity.Cue.STARTED -> AppHaptic.LONG_PRESS
            CallContinuity.Cue.BACK -> AppHaptic.SELECT
        } }
        if (before.phase == after.phase) return null
        if (pickedUp(before, after)) return AppHaptic.LONG_PRESS
        if (after.phase == CallPhase.IN_CALL) return AppHaptic.SUCCESS
        if (after.phase == CallPhase.ENDED && (after.end == CallEnd.FAILED || after.end == CallEnd.DROPPED)) return AppHaptic.ERROR
        return null
    }

    /**
     * The same callId is required, so a different call that shows up already CONNECTING does not
     * count as answering.
     */
    fun pickedUp(before: CallState?, after: CallState?): Boolean =
        before != null &&
            after != null &&
            before.callId == after.callId &&
            before.phase == CallPhase.RINGING_IN &&
            after.phase == CallPhase.CONNECTING

    /**
     * Passes the IN_CALL and reconnecting flags of both snapshots to CallContinuity. It treats the
     * calls as the same only when callId, peer and group all match.
     */
    fun reconnectCue(before: CallState?, after: CallState?): CallContinuity.Cue? {
        if (before == null || after == null) return null
        return CallContinuity.cue(
            beforeInCall = before.phase == CallPhase.IN_CALL,
            beforeReconnecting = before.reconnecting,
            afterInCall = after.phase == CallPhase.IN_CALL,
            afterReconnecting = after.reconnecting,
            sameCall = before.callId == after.callId && before.peerAccountId == after.peerAccountId && before.groupId == after.groupId,
        )
    }

    /**
     * A quiet hold, blocking Do Not Disturb or a silent ringer overrides everything else. Vibrate
     * mode gives vibration only, and any other ringer value, including normal, allows sound.
     */
    fun allowance(
        ringerMode: Int,
        dndBlocksCalls: Boolean,
        quietHold: Boolean,
    ): RingAllowance = when {
        quietHold || dndBlocksCalls || ringerMode == AudioManager.RINGER_MODE_SILENT -> RingAllowance.SILENT
        ringerMode == AudioManager.RINGER_MODE_VIBRATE -> RingAllowance.VIBRATION_ONLY
        else -> RingAllowance.SOUND_AND_VIBRATION
    }

    /**
     * The user's vibrate-when-ringing setting only matters when sound is also allowed.
     */
    fun vibrates(
        allowance: RingAllowance,
        vibrateWhenRinging: Boolean,
    ): Boolean = when (allowance) {
        RingAllowance.SILENT -> false
        RingAllowance.VIBRATION_ONLY -> true
        RingAllowance.SOUND_AND_VIBRATION -> vibrateWhenRinging
    }

    /**
     * CONNECT is the only cue that still plays with the ringer set to silent.
     */
    fun cueAllowed(
        cue: CallCue,
        ringerMode: Int,
    ): Boolean = cue == CallCue.CONNECT || ringerMode != AudioManager.RINGER_MODE_SILENT

    /**
     * Under the priority filter, calls pass only when the calls category is allowed and senders
     * are ANY. For example, calls allowed but only starred senders still counts as blocked.
     * Filters other than ALL, UNKNOWN and PRIORITY always block.
     */
    fun dndBlocksCalls(
        filter: Int,
        callsAllowed: Boolean,
        callSenders: Int,
    ): Boolean = when (filter) {
        NotificationManager.INTERRUPTION_FILTER_ALL, NotificationManager.INTERRUPTION_FILTER_UNKNOWN -> false
        NotificationManager.INTERRUPTION_FILTER_PRIORITY -> !callsAllowed || callSenders != NotificationManager.Policy.PRIORITY_SENDERS_ANY
        else -> true
    }

}
