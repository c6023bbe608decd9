/*
 * Holds the text, SIM choice and plan shown for review; matches is true only when all three still
 * equal, and toString hides them.
 */
package com.renvotro.midnightmessenger.carrier

internal class SmsReviewSnapshot(
    val text: String,
    val requestedSim: Int?,
    val plan: SmsSendPlan,
) {
    fun matches(
        text: String,
        requestedSim: Int?,
        plan: SmsSendPlan?,
    ): Boolean = this.text == text &&
        this.requestedSim == requestedSim &&
        this.plan == plan

    override fun toString(): String = "SmsReviewSnapshot(redacted)"
}
