/*
 * Pairs a composer text and SIM choice with the send plan or problem found for them, letting
 * callers check it still fits the input.
 */
package com.renvotro.midnightmessenger.ui

import com.renvotro.midnightmessenger.carrier.SmsSendPlan
import com.renvotro.midnightmessenger.carrier.SmsSendProblem

class SmsComposerCheck(
    val text: String,
    val requestedSim: Int?,
    val plan: SmsSendPlan?,
    val problem: SmsSendProblem?,
) {
    fun matches(text: String, sim: Int?) =
        this.text == text && this.requestedSim == sim

    /**
     * Omits the message text so logging an instance does not reveal it.
     */
    override fun toString() = "SmsComposerCheck(redacted)"
}
