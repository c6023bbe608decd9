/*
 * By default it requests platform capture protection, requires every participant for recording,
 * and supplies a warning string.
 */
package com.renvotro.midnightmessenger.connections

data class CallCaptureDisclosure(
    val platformScreenCaptureProtectionRequested: Boolean = true,
    val recordingRequiresEveryParticipant: Boolean = true,
    val warning: String = "Capture protection discourages recording, but another device can still record the call.",
)
