/*
 * Holds a display snapshot of one call that is published through PhoneCalls, and toString hides
 * every field from logs.
 */
package com.renvotro.midnightmessenger.calling

class PhoneCallView(
    val id: String,
    val label: String,
    val phase: PhonePhase,
    val canHold: Boolean,
    val mergePeers: List<String> = emptyList(),
    val canMergeConference: Boolean = false,
    val conference: Boolean = false,
    val number: String? = null,
    val connectedAt: Long? = null
) {
    override fun toString() = "PhoneCallView(redacted)"
}
