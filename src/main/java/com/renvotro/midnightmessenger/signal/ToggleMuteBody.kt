/*
 * Sets the room's local microphone enabled to the inverse of muted.
 */
package com.renvotro.midnightmessenger.signal

suspend fun toggleMuteBody(muted: Boolean) {
    // Failures are ignored.
    runCatching { SignalCalls.room?.localParticipant?.setMicrophoneEnabled(!muted) }
}
