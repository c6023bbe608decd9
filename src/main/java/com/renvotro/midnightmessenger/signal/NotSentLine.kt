package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.R

/**
 * The "Not sent — <reason>" line for a message whose earlier sends failed.
 */
object NotSentLine {
    /** What to say. */
    enum class Reason { TAP, OFFLINE, TOO_LARGE, BLOCKED, CANT_RESEND }

    /** The raw sends-error plus what the receiver state and the message keep allow. */
    fun reason(
        code: String?,
        blocked: Boolean,
        online: Boolean,
        canResend: Boolean,
    ): Reason = when {
        // A "too_large" rejection wins over every other state.
        code == "too_large" -> Reason.TOO_LARGE
        // A block, from the receiver state or the error code, is checked before resend and
        // connectivity, so a blocked message never offers a resend.
        blocked || code == "blocked" -> Reason.BLOCKED
        !canResend -> Reason.CANT_RESEND
        !online -> Reason.OFFLINE
        else -> Reason.TAP
    }

    /** Only these reasons offer a resend. */
    fun offersResend(reason: Reason): Boolean = reason == Reason.TAP || reason == Reason.OFFLINE

    /**
     * Maps each reason to its string resource id.
     */
    fun words(reason: Reason): Int = when (reason) {
        Reason.TAP -> R.string.nsl_tap
        Reason.OFFLINE -> R.string.nsl_offline
        Reason.TOO_LARGE -> R.string.nsl_too_large
        Reason.BLOCKED -> R.string.nsl_blocked
        // CANT_RESEND reuses the generic not-sent string.
        Reason.CANT_RESEND -> R.string.err_not_sent_meta
    }
}
