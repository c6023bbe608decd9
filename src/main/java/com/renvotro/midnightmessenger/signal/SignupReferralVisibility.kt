package com.renvotro.midnightmessenger.signal

import kotlinx.coroutines.flow.MutableStateFlow

/** Whether the signup referral scanner is currently showing. */
object SignupReferralVisibility {
    /**
     * Process-wide flag, false until the scanner sets it.
     */
    val showing = MutableStateFlow(false)
}
