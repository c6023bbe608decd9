/*
 * Decides which actions each phase permits and which characters count as tones. It also maps
 * phases to titles, either as fixed English text or as string resources, and both mappings group
 * the phases the same way.
 */
package com.renvotro.midnightmessenger.calling

import com.renvotro.midnightmessenger.R

object PhoneCallPolicy {
    /**
     * canHold defaults to false, so HOLD and RESUME are refused unless a caller passes true.
     */
    fun allowed(phase: PhonePhase, action: PhoneAction, canHold: Boolean = false): Boolean = when (action) {
        PhoneAction.ANSWER, PhoneAction.REJECT -> phase == PhonePhase.RINGING
        // END is allowed in every other phase, including RINGING and SELECT_LINE.
        PhoneAction.END -> phase !in setOf(PhonePhase.ENDED, PhonePhase.DISCONNECTING, PhonePhase.OTHER)
        PhoneAction.HOLD -> phase == PhonePhase.ACTIVE && canHold
        PhoneAction.RESUME -> phase == PhonePhase.HELD && canHold
        PhoneAction.TONE -> phase == PhonePhase.ACTIVE
    }
    /**
     * Accepts only the twelve keypad characters: '5' and '#' pass, and 'A' fails.
     */
    fun tone(value: Char) = value in "0123456789*#"
    fun title(phase: PhonePhase) = when (phase) {
        PhonePhase.NEW, PhonePhase.CONNECTING -> "Connecting"; PhonePhase.DIALING -> "Calling"
        PhonePhase.RINGING -> "Incoming call"; PhonePhase.ACTIVE -> "In call"
        PhonePhase.HELD -> "On hold"; PhonePhase.SELECT_LINE -> "Choose a line"
        PhonePhase.DISCONNECTING -> "Ending call"; PhonePhase.ENDED -> "Call ended"
        PhonePhase.OTHER -> "Call status unavailable"
    }
    /**
     * Keep this in step with title, where NEW and CONNECTING also share one entry.
     */
    fun titleRes(phase: PhonePhase) = when (phase) {
        PhonePhase.NEW, PhonePhase.CONNECTING -> R.string.call_phase_connecting
        PhonePhase.DIALING -> R.string.call_phase_calling
        PhonePhase.RINGING -> R.string.call_phase_incoming
        PhonePhase.ACTIVE -> R.string.call_phase_in_call
        PhonePhase.HELD -> R.string.call_phase_on_hold
        PhonePhase.SELECT_LINE -> R.string.call_phase_choose_line
        PhonePhase.DISCONNECTING -> R.string.call_phase_ending
        PhonePhase.ENDED -> R.string.call_phase_ended
        PhonePhase.OTHER -> R.string.call_phase_unavailable
    }
}
