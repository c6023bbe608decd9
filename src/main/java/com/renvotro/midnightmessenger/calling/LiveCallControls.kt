/*
 * Phase checks that decide when the keypad shows and when two calls may be merged.
 */
package com.renvotro.midnightmessenger.calling

object LiveCallControls {
    fun keypadVisible(phase: PhonePhase) = phase in setOf(
        PhonePhase.NEW,
        PhonePhase.CONNECTING,
        PhonePhase.DIALING,
        PhonePhase.ACTIVE,
        PhonePhase.HELD
    )

    fun canMerge(phase: PhonePhase) = phase == PhonePhase.ACTIVE || phase == PhonePhase.HELD

    /**
     * True only for two different ids, both ACTIVE or HELD, with peer listed in advertised; an
     * ACTIVE call with a RINGING peer fails.
     */
    fun mergePair(
        own: String,
        peer: String,
        phase: PhonePhase,
        peerPhase: PhonePhase,
        advertised: List<String>
    ) = own != peer && canMerge(phase) && canMerge(peerPhase) && peer in advertised
}
