package com.renvotro.midnightmessenger.notifications

/** What Do Not Disturb decides to do with one incoming alert. */
enum class QuietDecision {
    /** Deliver it now. */
    ALERT,

    /** Keep it out of the way. */
    HOLD,
}
