/*
 * Derives a message's overall SMS state from one part callback. A null, hidden, DELIVERED or
 * FAILED state never changes.
 */
package com.renvotro.midnightmessenger.data

object SmsAggregateStatePolicy {
    fun next(
        current: String?,
        phase: String,
        succeeded: Boolean,
        successfulParts: Int,
        totalParts: Int,
    ): String? = when {
        current == null -> current
        current in MessageLifecyclePolicy.hiddenStates -> current
        current == "DELIVERED" -> current
        current == "FAILED" -> current
        // Only DELIVERY_UNKNOWN reaches this line, so a late SENT callback cannot lower it.
        current in setOf("DELIVERED", "DELIVERY_UNKNOWN") &&
            phase == "SENT" -> current
        phase == "SENT" && !succeeded -> "FAILED"
        phase == "DELIVERED" && !succeeded -> "DELIVERY_UNKNOWN"
        // If 2 of 3 parts succeeded, the state stays unchanged; if 3 of 3 succeeded, it becomes
        // DELIVERED.
        phase == "DELIVERED" && successfulParts == totalParts -> "DELIVERED"
        phase == "SENT" && successfulParts == totalParts -> "SENT"
        else -> current
    }
}
