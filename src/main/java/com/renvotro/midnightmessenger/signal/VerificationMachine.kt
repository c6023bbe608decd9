package com.renvotro.midnightmessenger.signal

import org.json.JSONObject

/**
 * The verification flow as a pure state machine.
 *
 * Nothing in here reads a clock, a store or the network: the wall clock is an
 * argument, and every screen is decided by [VerificationMachine.reduce].
 */
object VerificationMachine {
    /** The hard limit on waiting after the person lets go, so a no-answer
     *  never polls forever. */
    const val CHECK_WINDOW_MS = 120_000L

    /** Honest "nothing yet" — a wake with no answer must never look like a
     *  decision. */
    const val NO_ANSWER = "no_answer"
    const val NO_ANSWER_TEXT =
        "We haven't heard back from ZKPassport yet. If you finished there, tap Check again in a minute."

    /** The link "Reopen verification" can still reach while waiting; null when
     *  it is empty or has expired (an [VerifyUi.Waiting.expiresAt] of 0 never expires). */
    fun reopenLink(state: VerifyUi, now: Long): String? =
        (state as? VerifyUi.Waiting)
            ?.takeIf { it.url.isNotEmpty() && (it.expiresAt == 0L || now < it.expiresAt) }
            ?.url

    /** Does this stage call for the "Reopen verification" offer? */
    fun bracketFailure(reason: String?, bracketChosen: Boolean): Boolean =
        bracketChosen && reason in setOf(
            "rejected", "failed", "app_error", "age_bracket_not_proven", "age_not_proven",
            "proof_not_verified",
            "verify_error",
        )

    /** The single transition — every change in the flow is this one call. */
    fun reduce(state: VerifyUi, event: VerifyEvent, now: Long): VerifyUi = when (event) {
        is VerifyEvent.Loaded -> when {
            // A record that is verified but lacks over18 or facematch is not an adult verdict and
            // falls through.
            event.record == null -> VerifyUi.Unavailable
            event.record.isVerifiedAdult -> VerifyUi.Verified(event.record)
            event.record.verified && event.record.dev -> VerifyUi.TestOnly(event.record)
            // A record written before the start request returns must not wipe
            // a ticking countdown or kill the live poll loop.
            state is VerifyUi.Waiting || state is VerifyUi.Checking || state is VerifyUi.Starting -> state
            else -> VerifyUi.NotVerified
        }

        // Waiting may restart with a new request, while Starting and Checking ignore the press, so
        // a double tap never issues two starts.
        VerifyEvent.StartPressed -> when (state) {
            is VerifyUi.NotVerified, is VerifyUi.Failed, is VerifyUi.Waiting -> VerifyUi.Starting
            else -> state
        }

        // Only a start that was actually asked for enters the wait.
        is VerifyEvent.Started -> if (state is VerifyUi.Starting) {
            VerifyUi.Waiting(event.start.requestId, event.start.expiresAt, event.start.url)
        } else {
            state
        }

        is VerifyEvent.StartFailed ->
            if (event.notOffered) VerifyUi.Unavailable else VerifyUi.Failed(event.message)

        VerifyEvent.Returned -> when (state) {
            is VerifyUi.Waiting -> VerifyUi.Checking(state.requestId, now + CHECK_WINDOW_MS)
            is VerifyUi.Checking -> state.copy(until = now + CHECK_WINDOW_MS)
            // A lost Waiting still gets a check, never a dead spinner.
            is VerifyUi.Verified, is VerifyUi.TestOnly, VerifyUi.Unavailable -> state
            else -> VerifyUi.Checking(null, now + CHECK_WINDOW_MS)
        }

        is VerifyEvent.Polled -> if (state is VerifyUi.Checking) {
            // Order matters: a proven record wins first, then a reported failure, and only then
            // the deadline.
            when {
                event.record?.isVerifiedAdult == true -> VerifyUi.Verified(event.record)
                event.record?.verified == true && event.record?.dev == true -> VerifyUi.TestOnly(event.record)
                event.failure != null -> VerifyUi.Failed(verificationFailureText(event.failure), event.failure)
                // Real evidence takes precedence over the deadline, so a proof
                // that lands a millisecond late is still believed.
                now >= state.until -> VerifyUi.Failed(NO_ANSWER_TEXT, NO_ANSWER)
                else -> state
            }
        } else state

        // Removal resets from any state, including an in-flight check.
        VerifyEvent.Removed -> VerifyUi.NotVerified

        is VerifyEvent.Progress -> {
            val poll = event.status
            // A progress with no status, or one arriving after the flow has settled, leaves the
            // screen alone, so a late poll cannot undo Verified or Failed.
            if (poll == null || (state !is VerifyUi.Waiting && state !is VerifyUi.Checking)) state
            else {
                val failure = poll.failure
                when {
                    // A reported failure ends the wait whatever step was last shown.
                    failure != null -> VerifyUi.Failed(verificationFailureText(failure), failure)
                    // A "verified" status while waiting opens a fresh check window rather than
                    // declaring success; only a polled record can reach Verified.
                    state is VerifyUi.Waiting && poll.state == "verified" ->
                        VerifyUi.Checking(state.requestId, now + CHECK_WINDOW_MS)
                    // A status string that is not a known step keeps the current step.
                    state is VerifyUi.Waiting -> {
                        val step = VerifyStep.of(poll.state)
                        if (step == null) state else state.copy(step = step)
                    }
                    state is VerifyUi.Checking -> {
                        val step = VerifyStep.of(poll.state)
                        if (step == null) state else state.copy(step = step)
                    }
                    else -> state
                }
            }
        }
    }

    /**
     * The stage a status-endpoint body is actually about. Returns null for any
     * body that is not a status — an HTML error page from the edge must never
     * produce a made-up explanation.
     */
    fun terminalFailure(statusText: String?): String? {
        // A null, blank or non-JSON body returns null rather than throwing.
        val body = runCatching { JSONObject(statusText?.trim() ?: return null) }.getOrNull() ?: return null
        // Only terminal states count; a pending or unknown state is not a failure.
        val verdict = body.optString("state").takeIf { it in setOf("rejected", "failed", "expired", "cancelled") }
            ?: return null
        // optString gives "" for a missing key, and a JSON null reads back as the text "null";
        // both fall back to the verdict. Example: {"state":"failed","reason":"age_not_proven"}
        // gives "age_not_proven", and {"state":"rejected"} gives "rejected".
        val reason = body.optString("reason").takeIf { !it.isNullOrBlank() && it != "null" }
        return reason ?: verdict
    }
}
