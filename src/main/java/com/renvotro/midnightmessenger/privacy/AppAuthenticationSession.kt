package com.renvotro.midnightmessenger.privacy

/** Tracks one pending authentication challenge at a time. */
class AppAuthenticationSession {
    var active: AppAuthenticationChallenge? = null
        private set
    private var successful = false
    private var cancelling = false
    private var startedAt = 0L
    private var cancelledAt = 0L

    /**
     * Returns false and keeps the current challenge while one is active.
     */
    fun begin(request: AppAuthenticationChallenge, now: Long = 0): Boolean {
        if (active != null) return false
        active = request
        successful = false
        cancelling = false
        startedAt = now
        cancelledAt = 0L
        return true
    }

    /** Marks the active challenge as cancelling; a completed success is finished instead. */
    fun cancel(now: Long = 0): AppAuthenticationChallenge? =
        if (successful) finish() else active?.also {
            // Repeated cancels keep the first cancel time, so the grace period is not extended.
            if (!cancelling) cancelledAt = now
            cancelling = true
            successful = false
        }

    /** Abandons a challenge that has been pending or cancelling for too long. */
    fun reclaimStale(now: Long): AppAuthenticationChallenge? {
        if (active == null) return null
        // A cancel is stale once CANCEL_GRACE_MS has passed or the clock has moved back.
        val staleCancel = cancelling && (now < cancelledAt || now - cancelledAt >= CANCEL_GRACE_MS)
        // Also reclaimed if the clock moved back past startedAt or STALE_ATTEMPT_MS has passed,
        // e.g. started at 0 and checked at 125000.
        return if (now >= startedAt && !staleCancel && now - startedAt < STALE_ATTEMPT_MS) null
        else finish()
    }

    fun succeeded(): AppAuthenticationChallenge? {
        if (cancelling) {
            // A success arriving after a cancel request only drops the challenge.
            finish()
            return null
        }
        val challenge = active
        // The challenge stays active until takeSuccessful, cancel or finish consumes it.
        successful = challenge != null
        return challenge
    }

    /** Consumes a completed success. */
    fun takeSuccessful(): AppAuthenticationChallenge? =
        if (successful && !cancelling) finish() else null

    fun finish(): AppAuthenticationChallenge? {
        val challenge = active
        active = null
        successful = false
        cancelling = false
        return challenge
    }

    private companion object {
        const val CANCEL_GRACE_MS = 2_000L
        const val STALE_ATTEMPT_MS = 125_000L
    }
}
