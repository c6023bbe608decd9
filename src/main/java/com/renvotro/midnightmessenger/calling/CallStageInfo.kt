package com.renvotro.midnightmessenger.calling

import com.renvotro.midnightmessenger.signalpilot.CallQuality

/**
 * What a call stage paints: who is on the line, the call's state and security,
 * and the optional chip, quality and actions.
 *
 * toString() is redacted: the caller's name, username and photo sit in these
 * fields, and whatever logs this must never learn who is on the line.
 */
class CallStageInfo(
    val name: String,
    val username: String?,
    val photoJpeg: ByteArray?,
    val avatarKey: String,
    val status: String,
    val connectedAt: Long?,
    val security: CallSecurity,
    val place: String? = null,
    val live: Boolean = false,
    val ringing: Boolean = false,
    val ended: Boolean = false,
    val note: String? = null,
    val endedSeconds: Int? = null,
    val chip: CallChip? = null,
    val chipLabel: String? = null,
    val chipHelper: String? = null,
    val onRetry: (() -> Unit)? = null,
    val onDetails: (() -> Unit)? = null,
    val quality: CallQuality.Level? = null,
    val weakLine: String? = null,
    val onTimerRow: (() -> Unit)? = null,
) {
    /**
     * A fixed string that reads no field, so a field added later cannot leak through logging; a
     * data class would generate a toString printing every value, photo bytes included.
     */
    override fun toString() = "CallStageInfo(redacted)"
}
