/*
 * Describes one attachment awaiting MMS review: its type, size, readiness and optional SIM.
 */
package com.renvotro.midnightmessenger.carrier

data class MmsReviewPart(
    val mime: String,
    val bytes: Long,
    val ready: Boolean,
    val subscriptionId: Int?,
)
