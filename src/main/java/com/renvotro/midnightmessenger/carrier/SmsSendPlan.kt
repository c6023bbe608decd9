/*
 * SIM subscription and part count chosen for a send; four or more parts need review, and toString
 * leaves out the subscription id.
 */
package com.renvotro.midnightmessenger.carrier

data class SmsSendPlan(
    val subscriptionId: Int,
    val partCount: Int,
    val usesPhoneDefault: Boolean,
) {
    init {
        require(subscriptionId >= 0 && partCount in 1..1000)
    }

    val needsReview: Boolean
        get() = partCount >= 4

    override fun toString(): String =
        "SmsSendPlan(parts=$partCount, usesPhoneDefault=$usesPhoneDefault)"
}
